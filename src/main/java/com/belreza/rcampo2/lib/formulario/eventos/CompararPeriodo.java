/*
 * Checks the time span between a field's date and the current moment against an argument such as
 * "M>3". onInitialize takes the comparison signs, the last letter before them as the Periodo
 * format (D by default), and the integer after them. validate orders the two dates and measures
 * their difference with Periodo. It then compares that difference with StringUtil.CompararInteger;
 * a failure reports the condition and the number.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.Periodo;

import org.joda.time.DateTime;

public class CompararPeriodo extends FormularioCampoParametro {

    private String condicao;
    private Integer numero;
    private String formato;

    public CompararPeriodo(FormularioCampo formularioCampo, String argumento, Record parent, Record element) {
        super(formularioCampo, argumento, parent, element);
    }

    @Override
    public void onInitialize() {
        condicao = TextUtil.regex(argumento, "[<>!=]+", "=");

        StringUtil.Splitter splitter = new StringUtil.Splitter(argumento, "[<>!=]+");

        // formato and numero are set only when the argument splits into exactly two parts;
        // otherwise numero stays null and validate always passes.
        if (splitter.size() == 2) {
            formato = splitter.opt(0);
            // Only the last character before the signs is kept, e.g. "xm>3" gives formato "M".
            formato = TextUtil.right(formato, 1);
            formato = formato.toUpperCase();
            numero = splitter.optInteger(1, null);
        }

        if (this.formato == null || this.formato.isEmpty())
            this.formato = "D";
    }

    @Override
    public boolean onValidation() {
        return validate() || setError(condicao + " " + numero);
    }

    @Override
    public void onCallback(boolean revisar) {
        if (!validate())
            formularioCampo.setError(condicao + " " + numero);
    }

    @Override
    public boolean validate() {
        // A missing or negative number, or an empty condition, turns the check off.
        if (numero == null || numero.compareTo(0) < 0 || condicao == null || condicao.isEmpty())
            return true;

        if (formularioCampo.rever() || formularioCampo.isEmpty() || isValorConfirmado())
            return true;

        DateTime dt1 = DateTimeLocal.instance(formularioCampo.optValue()).getDateTime();
        DateTime dt2 = DateTimeLocal.instance().getDateTime();

        // If either date comes back null, the check passes.
        if (dt1 == null || dt2 == null)
            return true;

        // Garante que dt1 é a data mais antiga
        if (dt1.compareTo(dt2) > 0) {
            DateTime dt_aux = dt1;
            dt1 = dt2;
            dt2 = dt_aux;
        }

        Periodo periodo = new Periodo(formato, dt1, dt2);

        // Because the dates were ordered first, a date in the past and a date in the future are
        // measured the same way.
        return StringUtil.CompararInteger(periodo.getDiff(), condicao, numero, true);
    }
}
