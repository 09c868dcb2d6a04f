/*
 * Validates a date-time field against a rule such as ">= date()" or "< datetime()", or against a
 * fixed date-time literal. validate skips empty, reviewed or confirmed fields and otherwise calls
 * the static Execute, which needs no field and so can also be called on its own. Failures are
 * reported by onValidation through setError, or put on the field by onCallback, with a message
 * built from the rule.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class ValidarDataHora extends FormularioCampoParametro {

    public ValidarDataHora(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public boolean onValidation() {
        if (!validate()) {
            return setError(getErrorMessage());
        }
        return true;
    }

    @Override
    public void onCallback(boolean programmatically) {
        if (!validate()) {
            String msgErro = getErrorMessage();
            formularioCampo.setError(msgErro);
        }
    }

    /**
     * The message is the tem_de_ser text followed by the rule, with its first placeholder replaced
     * by the current date, date-time or HH:mm time; for example "<= date()" becomes the operator
     * followed by today's date. A literal rule only loses its quotes.
     */
    private String getErrorMessage() {

        String text = argumento.trim().toLowerCase();
        DateTimeBase dt = DateTimeLocal.instance();

        if (text.contains("date()")) {
            text = text.replace("date()", dt.str().date());
        } else if (text.contains("datetime()")) {
            text = text.replace("datetime()", dt.str().dateTimeShort(false));
        } else if (text.contains("time()")) {
            text = text.replace("time()", dt.str().toString("HH:mm", false));
        } else {
            text = text.replace("'", "");
            text = text.replace("\"", "");
        }

        return formulario.getString(R.string.tem_de_ser) + " " + text;
    }

    @Override
    public boolean validate() {

        if (argumento.isEmpty() || formularioCampo.rever() || formularioCampo.isEmpty() || isValorConfirmado()) {
            return true;
        }

        return ValidarDataHora.Execute(formularioCampo.optValue(), argumento);
    }

    /**
     * Compares valor with the current moment, or with the literal left after removing operator
     * characters and quotes. An unparsable value on either side counts as valid.
     */
    public static boolean Execute(String valor, String parametro) {
        parametro = TextUtil.trim(parametro);
        parametro = parametro.toLowerCase();

        DateTimeLocal x = DateTimeLocal.instance(valor);
        DateTimeLocal y = DateTimeLocal.instance();

        // The operator run defaults to "=" when none is given.
        String condicao = TextUtil.regex(parametro, "[><=]+", "=");
        boolean onlyDate = parametro.contains("date()");
        boolean onlyTime = parametro.contains("datetime()") || parametro.contains("time()");

        // date() rules apply onlyDate_2 to both sides before comparing.
        if (onlyDate) {
            x.onlyDate_2();
            y.onlyDate_2();
        } else if (onlyTime) {
            x.getDateTime().withSecondOfMinute(0).withMillisOfSecond(0);
            y.getDateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        } else {
            // Without a placeholder the rule itself is the reference, so "< '...'" leaves only the
            // quoted literal to parse.
            y = DateTimeLocal.instance(TextUtil.trim(parametro.replaceAll("[><=\\'\\\"]", "")));
        }

        if (!x.hasDateTime() || !y.hasDateTime()) {
            return true;
        }

        int compare = x.compareTo(y);

        // Checks run in order, so ">=" passes when greater or equal: with compare 0 the ">" branch
        // fails, "<" is absent and "=" matches. "<>" is tested first because it contains both "<"
        // and ">".
        if (condicao.contains("<>")) {
            return compare != 0;
        } else if (condicao.contains(">") && compare > 0) {
            return true;
        } else if (condicao.contains("<") && compare < 0) {
            return true;
        } else if (condicao.contains("=") && compare == 0) {
            return true;
        }

        return false;
    }
}
