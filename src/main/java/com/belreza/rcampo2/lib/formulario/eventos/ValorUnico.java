/*
 * Checks that a form field's value is not already in use. It compares against other fields of the
 * same form, sibling subform rows, saved dados records, planos rows of tipo 1000 and ia_stock.
 * Execute turns the parameter arguments into lists of columns to match and OR conditions to filter
 * by, then runs the lookups in order until one finds a duplicate. validate skips fields under
 * review, empty fields or confirmed values, while onValidation and onLoseFocus report
 * campo_duplicado when Execute returns false.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormulario;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValorUnico extends FormularioCampoParametro {
    public ValorUnico(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public boolean validate() {

        if (formularioCampo.rever() || formularioCampo.isEmpty() || isValorConfirmado()) return true;
        return Execute(formularioCampo, argumentos);
    }
    @Override
    public boolean onValidation() {
        return validate() || setError(R.string.campo_duplicado);
    }

    @Override
    public void onLoseFocus() {
        if (!validate()) formularioCampo.setError(R.string.campo_duplicado);
    }

    /**
     * Verificar se campo e valor estão ja repetidos
     *
     * @return boolean
     */
    public static boolean Execute(FormularioCampo formularioCampo,  Record argumentos) {

        // A missing field, a blank column name or a blank value all count as unique.
        if (formularioCampo == null) return true;
        final String campoName = formularioCampo.getCampoName();
        // The trimmed value is compared case-insensitively in memory and as a quoted literal in
        // SQL.
        final String value = formularioCampo.optValue().trim();
        if (campoName == null || campoName.isEmpty() || value == null || value.isEmpty()) return true;
        //Valor com aspas escapadas para usar no SQL
        final String valueSql = value.replace("'", "''");

        boolean valido = true;
        // campos1000 holds planos columns, camposDados holds dados columns and form field names,
        // and camposSemen holds ia_stock columns.
        final List<String> campos1000 = new ArrayList<>();
        final List<String> camposDados = new ArrayList<>();

        final List<String> camposSemen = new ArrayList<>();


        // The field's own column is always present, so camposDados is never empty. Each column is
        // added both raw and with spaces removed, so a stored "PT 123" matches a typed "PT123".
        camposDados.add(campoName);
        camposDados.add("REPLACE("+ campoName +", ' ', '')");

        String whereTp1000 = "";
        String whereDados = "";

        //Se houver outros campos vamos adicioná-los...
        final int size = argumentos != null ? argumentos.size() : 0;
        for (int i = 0; i < size; i++) {
            // Arguments are read by index, trimmed and lower-cased before matching.
            String item = argumentos.getOpt(i).trim().toLowerCase();
            if (item.isEmpty()) continue;
            // A semen. or ia_stock. prefix marks an ia_stock column. For example, "semen.codigo"
            // adds codigo and REPLACE(codigo, ' ', '').
            String campo =TextUtil.regex(item, "^semen\\.\\w+|^ia_stock\\.\\w+");
            if (campo != null && !campo.isEmpty()) {
                campo = campo.replace("semen.", "").replace("ia_stock.", "");
                // A repeated stock column is skipped so it is not listed twice.
                if (campo == null || campo.isEmpty()  || camposSemen.contains(campo)) continue;
                camposSemen.add(campo);
                camposSemen.add("REPLACE("+campo+", ' ', '')");
                continue;
            }


            // An exact tp1000.campoN or tp1000.animal item becomes a planos column. Any other item
            // containing tp1000 becomes an OR condition with the prefix stripped.
            final String campoTp1000 = TextUtil.regex(item, "^tp1000\\.campo\\d+$|^tp1000\\.animal$");
            if (campoTp1000 == null || campoTp1000.isEmpty()) {
                if (!item.contains("tp1000")) {

                    boolean done = false;
                    // Plain column forms are tried in order, and the first match wins. For
                    // example, "dados.campo7" is reduced to "campo7" before parseCampoNome.
                    for(final String campoDados : new String [] {"^campo\\d+$", "^dados\\.campo\\d+$", "^dado\\.campo\\d+$", "^animal$","^dado\\.animal$", "^dados\\.animal$"}){
                        final String nome = TextUtil.regex(item, campoDados);
                        if (nome == null || nome.isEmpty()) continue;
                        final String nm = FormularioFunctionsUtil.parseCampoNome(nome.replace("dados.", "").replace("dado.", ""));
                        if (nm == null || nm.isEmpty()) continue;
                        camposDados.add(nm);
                        camposDados.add("REPLACE("+nm+", ' ', '')");
                        done = true;
                        break;
                    }
                    if (done) continue;

                    /**Algo como AND (dados.campo1 = campo1 OR dados.campo1 = campo6)...*/
                    final String campos = TextUtil.regex(item, "(dados|dado)\\.");
                    if (campos != null && !campos.isEmpty()) {
                        if (!whereDados.isEmpty()) whereDados += " OR ";
                        whereDados += " " + item.replace("dados.", "").replace("dado.", "") + " ";
                    }
                    continue;
                }
                if (!whereTp1000.isEmpty()) whereTp1000 += " OR ";
                whereTp1000 += " " + item.replace("tp1000.", "") + " ";

                continue;
            }
            final String nomeTp1000 = FormularioFunctionsUtil.parseCampoNome(campoTp1000.replace("tp1000.", ""));
            // Empty or already listed tp1000 columns are skipped.
            if (nomeTp1000 == null || nomeTp1000.isEmpty()  || campos1000.contains(nomeTp1000)) continue;
            //Se nao existe adicionamos!
            campos1000.add(nomeTp1000);
            campos1000.add("REPLACE("+nomeTp1000+", ' ', '')");
        }

        // With no arguments whereDados stays empty, so the IN match below, raw or without spaces,
        // is the whole filter. Otherwise it holds the joined OR expressions, which may be empty.
        //Para os stocks
        if (camposSemen.size() > 0 && formularioCampo.formulario.database.singleAsInt("SELECT COUNT(*) AS total FROM ia_stock WHERE '" + valueSql + "' IN (" + ListUtil.implode(", ", camposSemen) + ")") > 0) return false;

        // For example, value ab'c with column campo2 gives "'ab''c' IN (campo2, REPLACE(campo2, '
        // ', ''))". Any OR conditions are then ANDed in parentheses.
        if(!whereTp1000.isEmpty() && campos1000.size()>0) whereTp1000 = "'" + valueSql + "' IN (" + ListUtil.implode(", ", campos1000) + ") AND ("+whereTp1000+")";
        else if(campos1000.size()>0) whereTp1000 = "'" + valueSql + "' IN (" + ListUtil.implode(", ", campos1000) + ")";
        // Because camposDados always has entries, whereDados always ends up as a non-empty IN
        // expression, which the COUNT query below relies on.
        if(!whereDados.isEmpty() && camposDados.size()>0) whereDados = "'" + valueSql + "' IN (" + ListUtil.implode(", ", camposDados) + ") AND ("+whereDados+")";
        else if(camposDados.size()>0) whereDados = "'" + valueSql + "' IN (" + ListUtil.implode(", ", camposDados) + ")";

        String condTipo = "";

        // The current record's id is excluded so a saved record does not match itself.
        int idDados = formularioCampo.formulario.formularioRegisto.getIntId();
        // Bovine identification types search across all of those types. Small ruminant
        // identifications search the same form tipo. Anything else is limited to the exploração,
        // the same tipo and the same event date.
        if (formularioCampo.formulario.formularioTipoAccao.isTipo(Const.TIPOS_ACCAO.IDENTIFICACOES_BOVINOS)) {
            condTipo = "tipo IN (" + ListUtil.implode(", ", Const.TIPOS_ACCAO.IDENTIFICACOES_BOVINOS) + ") AND _id <> " + idDados + " ";
        } else if (formularioCampo.formulario.formularioTipoAccao.isTipo(Const.TIPOS_ACCAO.IDENTIFICACOES_PEQUENOS_RUMINANTES)) {
            condTipo = "tipo = " + formularioCampo.formulario.tipo + " AND _id <> " + idDados + " ";
        } else {
            condTipo = " 1 = 1 " + formularioCampo.formulario.buildSqlExploracao() + " AND tipo = " + formularioCampo.formulario.tipo + " AND data_acont = '" + formularioCampo.formulario.dataAcontecimento + "' AND _id <> " + idDados + " ";
        }

        // In a subform, sibling rows are searched first through the fragment. Only if no sibling
        // matches are the JSON arrays stored in the subform's column of each dados row scanned.
        if (formularioCampo instanceof SubFormularioCampo) {
            final SubFormularioCampo subFormularioCampo = (SubFormularioCampo) formularioCampo;
            final SubFormulario subFormulario = subFormularioCampo.subFormulario;
            if (subFormulario.subFormularioFragment.find(value, camposDados, subFormularioCampo)) valido = false;
            else {
                final String campo_formulario = subFormulario.subFormularioFragment.formularioCampo.getCampoName();
                //Temos de iterar os dados todos...
                for (final Record item : formularioCampo.formulario.database.query("SELECT " + campo_formulario + " FROM dados WHERE " + condTipo + " ORDER BY _id DESC")) {
                    // Once a duplicate is found, the remaining rows are skipped rather than
                    // scanned.
                    if (!valido) continue;
                    final JSONArray jsonArray = item.toJSONArray(campo_formulario);
                    if (jsonArray == null || jsonArray.length() <= 0) continue;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            final JSONObject jsonObject = jsonArray.getJSONObject(i);
                            for (final String campo : camposDados) {
                                // Each array entry is an object keyed by column name. A blank
                                // value is ignored, and a non-blank one is compared
                                // case-insensitively with the field value.
                                final String val = jsonObject.optString(campo).trim();
                                if (val.isEmpty()) continue;
                                if (val.equalsIgnoreCase(value)) {
                                    valido = false;
                                    break;
                                }
                            }
                            if (!valido) break;

                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } else {
            for (final String campo : camposDados) {
                // The field itself is skipped, along with any list entry that has no matching form
                // field.
                if (campo == null || campo.equalsIgnoreCase(campoName)) continue;
                final FormularioCampo formularioCampo2 = formularioCampo.formulario.formularioCampos.getCampo(campo);
                if (formularioCampo2 == null) continue;
                final String val = formularioCampo2.optValue().trim();
                if (val.isEmpty()) continue;
                if (val.equalsIgnoreCase(value)) {
                    valido = false;
                    break;
                }

            }
            if (valido) {
                // The saved-record lookup only runs if no other field in the open form already
                // holds the value.
                final int existe = formularioCampo.formulario.database.singleAsInt("SELECT COUNT(*) FROM dados WHERE " + condTipo + " AND " + whereDados);
                if (existe > 0) valido = false;
            }
        }
        // planos is only queried when at least one tp1000 argument was given. For small ruminant
        // identifications it is also restricted to the exploração.
        if (valido && !whereTp1000.isEmpty()) {
            final String sql = formularioCampo.formulario.formularioTipoAccao.isTipo(Const.TIPOS_ACCAO.IDENTIFICACOES_PEQUENOS_RUMINANTES) ?
                    " 1 = 1 " + formularioCampo.formulario.buildSqlExploracao() + "AND tipo = 1000 AND " + whereTp1000 : "tipo = 1000 AND " + whereTp1000;
            final int existe = formularioCampo.formulario.database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE " + sql);
            if (existe > 0) valido = false;
        }
        return valido;
    }
}
