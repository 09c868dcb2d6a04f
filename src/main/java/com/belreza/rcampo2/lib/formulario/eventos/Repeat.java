/*
 * Fills an empty field with a value repeated from other records, both on load and on touch.
 * getResult first checks the optional conditions from the second argument. It then queries up to
 * 100 other records of the same form type, newest first and filtered by exploration, action and
 * species, selecting this field and the fields listed in the third argument. It returns the first
 * non-empty column found, or else the first non-empty current value of those fields. getCampos
 * builds the field list once and caches it.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Repeat extends FormularioCampoParametro {
    /**
     * Holds the second argument, used both for the condition parse and as the error text shown on
     * touch. It shadows the inherited argumento.
     */
    private String argumento;
    private List<List<String>> condicoes;
    private List<FormularioCampo> campos;

    public Repeat(FormularioCampo formularioCampo, String argumento, Record registo, Record registoParametros) {
        super(formularioCampo, argumento, registo, registoParametros);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        argumento = argumentos.getOpt(1);
        condicoes = StringUtil.parseCondicoes(argumento);
        formularioCampo.setCampoHint(R.string.toque_para_repetir_valor);
    }

    public List<FormularioCampo> getCampos(){
        if (campos != null) return  campos;

        campos = new ArrayList<>();
        campos.add(formularioCampo);

        // Picks tokens such as "campo12" or "12" from the third argument. This local shadows the
        // cached list, hence this.campos below.
        StringUtil.Matcher campos = new StringUtil.Matcher(argumentos.getOpt(2), "campo\\d+|\\d+");
        for (int i = 0; i < campos.size(); i++){
            String p = campos.get(i);
            FormularioCampo c = formularioCampos.getCampo(p);
            // Unknown names and duplicates are skipped, and this field always stays first.
            if (c != null && !this.campos.contains(c))
                this.campos.add(c);
        }

        return this.campos;
    }

    @Override
    public boolean onTouchDown(){
        if (formularioCampo.hasValue())
            return false;

        String valor = getResult();
        // Null means the conditions failed, so the second argument is turned into an error message
        // and shown as a toast.
        if (valor == null && argumento != null && !argumento.isEmpty()){
            String msg = StringUtil.parseError(formulario, argumento);
            formularioCampo.formulario.toastLong(msg);
            return false;
        }

        if (valor != null && !valor.isEmpty())
            formularioCampo.set(valor);

        return false;
    }

    @Override
    public void onLoad() {
        if (formularioCampo.hasValue()) return;

        String valor = getResult();
        if (valor != null && !valor.isEmpty())
            formularioCampo.set(valor);
    }

    @Override
    public String getResult() {
        // Failed conditions return null. onTouchDown reports this as an error and onLoad ignores
        // it.
        if (condicoes != null && condicoes.size() > 0 && !StringUtil.compararCondicoes(formularioCampo, condicoes, "string"))
            return null;

        String chgcampos = "";
        String first = "";
        for (FormularioCampo c : getCampos()) {
            String v = c.optValue();
            if (first.isEmpty() && v != null && !v.isEmpty())
                first = v;

            if (!chgcampos.isEmpty())
                chgcampos += ", ";
            // Builds a column list, for example "d.campo1, d.campo5" for this field plus one
            // listed field.
            chgcampos  += "d." + c.getCampoName();
        }

        DatabaseCore database = formulario.database;
        String sql =
            "SELECT DISTINCT " + chgcampos + " " +
            "FROM dados AS d INNER JOIN planos AS a ON " +
            "a.criador = d.criador AND " +
            "a.expl = d.expl AND " +
            "a.tipo = 1000 AND " +
            "a.animal = d.animal INNER JOIN criadores AS c ON " +
            "c.nif = d.criador AND " +
            "c.expl = d.expl " +
            "WHERE " +
             " 1 = 1 " +
            formulario.buildSqlExploracao("d") +
            "AND d.tipo = " + formulario.tipo + " " +
            formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, "d") +
            EscolherEspecies.buildSqlFilter("a", "id_especie", formulario.especies, true) +
            "AND d._id <> " + formulario.formularioRegisto.id + " " +
            "ORDER BY d.data DESC " +
            "LIMIT 100";

        Cursor cursor = database.cursor(sql);
        if (cursor != null) {
            // Scans rows newest first, and within each row the columns in field order, returning
            // the first non-empty string. If row one is all empty and row two has campo5 set, that
            // campo5 value is returned.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                for (int i2 = 0; i2 < cursor.getColumnCount(); i2++) {
                    String s = cursor.getString(i2);
                    if (s != null && !s.isEmpty()){
                        cursor.close();
                        return s;
                    }
                }
            }

            cursor.close();
        }

        // Empty when no field has a value, which both callers treat as nothing to set.
        return first;
    }
}
