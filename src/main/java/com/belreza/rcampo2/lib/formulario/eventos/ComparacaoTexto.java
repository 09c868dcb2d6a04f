/*
 * Validates a field's text against conditions taken from the parameter's val option. onInitialize
 * turns ";" into "ou", splits the text into OR groups on "ou" and AND terms on "e", and stores
 * each term as its operator joined to its text. validate passes when some group has every term
 * hold, each term being compared with StringUtil.CompararString. onValidation and onCallback set
 * an error on the field when it fails.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ComparacaoTexto extends FormularioCampoParametro {

    // Condições "OU" (OR) separadas por ";" ou "ou", condições "E" (AND) separadas por "e"

    private List<List<String>> condicoes;

    public ComparacaoTexto(FormularioCampo formularioCampo, String argumento, Record parent, Record element) {
        super(formularioCampo, argumento, parent, element);
    }

    @Override
    public void onInitialize() {
        condicoes = new ArrayList<>();

        // argumento is overwritten with the val option, so error messages show that text.
        argumento = parametro.getOpt("val");
        argumento = argumento.replace(";", " ou ");
        String[] ou = argumento.split("\\bou\\b");

        for (String _ou : ou) {
            String[] e = _ou.split("\\be\\b");

            List<String> condicaoTmp = new ArrayList<>();

            for (String _e : e) {
                _e = _e.trim();
                // Operator and text are read from the term separately, with "=" passed as the
                // operator default and "" as the text default; a term left with an empty part is
                // skipped.
                String senhal = TextUtil.regex(_e, "[<>!=]+", "=").trim();
                String valor = TextUtil.regex(_e, "[^<>!=]+", "").trim();

                if (senhal.isEmpty() || valor.isEmpty())
                    continue;

                condicaoTmp.add(senhal.concat(valor));
            }

            if (condicaoTmp.size() > 0)
                condicoes.add(condicaoTmp);
        }
    }

    @Override
    public boolean onValidation() {
        return validate() || setError(formulario.getString(R.string.tem_de_ser) + " " + argumento);
    }

    @Override
    public void onCallback(boolean valid) {
        if (!validate())
            formularioCampo.setError(formulario.getString(R.string.tem_de_ser) + " " + argumento);
    }

    @Override
    public boolean validate() {
        if (condicoes.size() == 0)
            return true;

        // The check is skipped for fields under review, fields already invalid or empty, and
        // fields whose value was confirmed.
        if (formularioCampo.rever() || !formularioCampo.isValido() || formularioCampo.isEmpty() || isValorConfirmado())
            return true;

        String valor = formularioCampo.optValue();

        for (List<String> condicaoTmp : condicoes) {

            boolean retorno = true;

            for (String condicao : condicaoTmp) {
                // The expected text first goes through StringUtil.parseSubject with the field, and
                // the result is then compared with the field value.
                Boolean comparado = StringUtil.CompararString(valor,
                        TextUtil.regex(condicao, "[<>!=]+", "="),
                        StringUtil.parseSubject(formularioCampo, TextUtil.regex(condicao, "[^<>!=]+")),
                        false,
                        true);

                // Um resultado nulo não invalida a condição
                retorno = comparado == null || comparado;

                if (!retorno)
                    break;
            }

            if (retorno)
                return true;
        }

        return false;
    }
}
