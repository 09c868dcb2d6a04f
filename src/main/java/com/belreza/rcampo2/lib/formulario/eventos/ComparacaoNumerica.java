/*
 * Validates a numeric field against conditions written in the parameter argument, such as ">10 e
 * <20 ou =0". onInitialize splits the argument into OR groups on the word "ou" and splits each
 * group into AND terms on "e". Each term is stored as its comparison signs followed by its number.
 * validate passes when some group has every term true, and onValidation and onCallback set the
 * field error when it fails.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ComparacaoNumerica extends FormularioCampoParametro {

    /**
     * Outer list holds the OR groups, inner lists the AND terms, each stored like ">=10.5".
     */
    private List<List<String>> condicoes;

    public ComparacaoNumerica(FormularioCampo formularioCampo, String argumento, Record parent, Record element) {
        super(formularioCampo, argumento, parent, element);
    }

    @Override
    public void onInitialize() {
        // With no arguments condicoes stays null, and validate then always passes.
        if (argumentos.size() == 0)
            return;

        condicoes = new ArrayList<>();

        // The word boundaries split only on "ou" and "e" standing as whole words.
        String[] ou = argumento.split("\\bou\\b");

        for (String _ou : ou) {
            String[] e = _ou.split("\\be\\b");

            List<String> condicaoTmp = new ArrayList<>();

            for (String _e : e) {
                String senhal = TextUtil.regex(_e, "[<>=]+");

                // Terms without a sign or without a number are dropped, and a group left with no
                // terms is not added.
                if (senhal == null || senhal.isEmpty())
                    continue;

                String valor = TextUtil.regex(_e, "-?\\d+\\.\\d+|-?\\d+");

                if (valor == null || valor.isEmpty())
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
        // Deve tratar apenas números

        if (condicoes == null || condicoes.size() == 0)
            return true;

        // The check is skipped for fields under review, fields already invalid or empty, and
        // fields whose value was confirmed.
        if (formularioCampo.rever() || !formularioCampo.isValido() || formularioCampo.isEmpty() || isValorConfirmado())
            return true;

        String valor = formularioCampo.optValue();

        for (List<String> condicaoTmp : condicoes) {

            boolean retorno = true;

            for (String condicao : condicaoTmp) {
                // A false term ends its group; e.g. value 15 against ">10 e <12" fails at <12, and
                // the next group is tried.
                retorno = retorno & ComparacaoNumerica.Execute(valor, condicao);

                if (!retorno)
                    break;
            }

            if (retorno)
                return true;
        }

        return false;
    }

    /**
     * Takes the number from the field value and splits the condition into its signs and its
     * number; if either number cannot be read, the overload below returns the true default.
     */
    public static boolean Execute(String valor, String condicao) {
        return ComparacaoNumerica.Execute(
                TextUtil.toDouble(TextUtil.regex(valor, "[-\\d\\.,]+")),
                TextUtil.regex(condicao, "[<>=]+"),
                TextUtil.toDouble(TextUtil.regex(condicao, "[-\\d\\.,]+")),
                true);
    }

    /**
     * Each sign present is tested on its own, so ">=" passes on greater or equal and "<>" on
     * anything but equal; e.g. 5 with "<=" passes through the "=" test.
     */
    public static boolean Execute(Double valor, String condicao, Double comparacao, boolean _default) {
        if (valor == null || condicao == null || condicao.isEmpty() || comparacao == null)
            return _default;

        if (condicao.contains("<") && valor.compareTo(comparacao) < 0)
            return true;

        if (condicao.contains(">") && valor.compareTo(comparacao) > 0)
            return true;

        if (condicao.contains("=") && valor.compareTo(comparacao) == 0)
            return true;

        return false;
    }
}
