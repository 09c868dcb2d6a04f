/*
 * Fills a field with the result of an arithmetic expression given as its argument. Each
 * `tp1000.campoN` and `campoN` reference is replaced by its current value, and the text is
 * evaluated by `Eval`. The result can be rounded down to a multiple of the second argument and,
 * for select boxes, mapped to an option id. Touch, pre-validation and callbacks all write the
 * result back, unless the field is in manual input or data is still loading. The static helpers
 * let other code evaluate the same kind of expression.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.util.Log;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.Eval;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;

public class Conta extends FormularioCampoParametro{
    public Conta(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }

    //region EVENTOS
    @Override
    public void onInitialize() {
        if (this.argumento != null && !this.argumento.isEmpty()) {
            // The label is recoloured only when there is an expression to compute.
            formularioCampo.setLabelColor(R.color.label_calc);
        }
    }
    @Override
    public boolean onTouchDown() {
        if (formularioCampo.isManualInput() || formularioCampos.isDadosLoading()) {
            return false;
        }
        // A null result leaves the field unchanged; the method always returns false whether or not
        // it wrote.
        String result = getResult();
        if (result == null) {
            return false;
        }

        formularioCampo.set(result);
        return false;
    }
    @Override
    public void onPreValidation() {
        if (formularioCampo.isManualInput() || formularioCampos.isDadosLoading()) {
            return;
        }
        String result = getResult();
        if (result == null) {
            return;
        }
        formularioCampo.set(result);
    }
    @Override
    public void onCallback(boolean manual) {
        if (formularioCampo.isManualInput() || formularioCampos.isDadosLoading()) {
            return;
        }
        String result = getResult();
        if (result == null) {
            return;
        }
        formularioCampo.set(result);
    }
    @Override
    public String getResult(){
        String result = null;
        if (this.argumento != null && !this.argumento.isEmpty()) {
            // The second argument (index 1) is the rounding step; the expression itself is the
            // whole argument string.
            final Float arredondar = this.argumentos.getAsFloat(1);
            BigDecimal calculo = Conta.Calcular(this.formularioCampo, this.argumento, arredondar);
            if (calculo == null) {
                return null;
            }
            result = Conta.ConvertToString(calculo);

            Records getInputSelectboxOptions = this.formularioCampo.getInputSelectBoxOptions();
            if (getInputSelectboxOptions != null && getInputSelectboxOptions.size() > 0) {
                // The number is matched first against option ids, then used as a position.
                // Example: result "3" with no id "3" picks the option at index 3 if it exists. No
                // match at all returns "".
                Record optionFinded = this.formularioCampo.getInputSelectBoxOptions().find("id", result);
                if (optionFinded == null || optionFinded.size() <= 0) {
                    final int index = calculo.intValue();
                    if (index >= 0 && index < (getInputSelectboxOptions.size())) {
                        optionFinded = getInputSelectboxOptions.get(index);
                    }
                }
                if (optionFinded != null && optionFinded.size() > 0) {
                    return optionFinded.getOpt("id");
                } else {
                    return "";
                }
            }
        }
        return result;
    }
    public static BigDecimal Calcular(FormularioCampo calculado, String argument, Float arredondar) {
        BigDecimal output = null;

        if (calculado == null || argument == null || argument.isEmpty()) {
            return output;
        }

        // Single quotes become double quotes, the same quoting used below when text values are
        // inserted.
        argument = argument.replace("'", "\"");

        boolean temValor = false;
        // `tp1000` references are replaced first. The later `campo\d+` pattern would otherwise
        // match the `campoN` inside `tp1000.campoN` and replace only that part.
        final List<String> tp1000Campos = TextUtil.optRegexAll(argument, "tp1000\\.campo\\d+");
        for(String tp1000Campo : tp1000Campos){
            String nomeCampo = FormularioFunctionsUtil.parseCampoNome(tp1000Campo);
            String tp1000Valor = calculado.formulario.formularioTp1000.get(nomeCampo, "").trim();
            // An empty value evaluates as 0 and does not count as a value for `temValor`.
            String tp1000ValorEval = "0";
            if(!tp1000Valor.isEmpty()){
                temValor = true;
                tp1000ValorEval = tp1000Valor;
            }
            // Values starting with a letter are quoted so `Eval` sees them as text.
            if(Character.isLetter(tp1000ValorEval.charAt(0))){
                tp1000ValorEval = "\"" + tp1000ValorEval + "\"";
            }
            // The dot is escaped and `\b` added, so `tp1000.campo1` does not also hit the start of
            // `tp1000.campo12`. `quoteReplacement` keeps any `$` or `\` in the value literal.
            argument = argument.replaceAll( tp1000Campo.replace(".", "\\.") + "\\b", Matcher.quoteReplacement(tp1000ValorEval));
        }

        final List<String> campos = TextUtil.optRegexAll(argument, "campo\\d+");
        for(String campo : campos){
            final FormularioCampo filho = calculado.getCampo(campo);
            String filhoValor = "";
            if (filho != null) {
                filhoValor = filho.optValue();
            }
            if(filhoValor.isEmpty()){
                filhoValor = "0";
            } else {
                temValor = true;
            }

            // Any letter anywhere quotes the value; for example "12a" becomes "\"12a\"". Digits,
            // dots and signs stay bare.
            boolean isAllDigit = true;
            for (int x = 0; x < filhoValor.length(); x++) {
                if (Character.isLetter(filhoValor.charAt(x))) {
                    isAllDigit = false;
                    break;
                }
            }
            if (!isAllDigit) {
                filhoValor = "\"" + filhoValor + "\"";
            }
            argument = argument.replaceAll(campo + "\\b", Matcher.quoteReplacement(filhoValor));
        }

        Log.v("Conta", argument);
        // Any pair of adjacent double quotes, such as an empty literal in the expression, is
        // turned into 0 before evaluation.
        argument = argument.replaceAll("\"\"", "0");
        Log.v("Conta", argument);

        BigDecimal calculo = null;
        try {
            calculo = (new Eval(argument)).eval();
            // Rounding truncates toward zero to a multiple of the step, in float precision.
            // Example: 17 with step 5 gives `(int)3.4 = 3`, so 15. A zero or missing step skips
            // it.
            if (arredondar != null && arredondar.compareTo((float) 0) != 0) {
                if (calculo.floatValue() != 0) {
                    int multiple = (int) (calculo.floatValue() / arredondar);
                    calculo = new BigDecimal(arredondar * multiple);
                }
            }
        } catch (Exception error) {
            // A failure in `Eval` leaves `calculo` null, so the method returns null and callers
            // leave the field alone.
            Logger.me(Conta.class, "Calcular", error.toString());
        }
        // A result whose integer part is 0, such as 0 or 0.5, is dropped to null when no
        // referenced field had a value. An untouched form therefore shows nothing rather than 0.
        if (calculo != null && calculo.intValue() == 0 && !temValor) {
        } else {
            output = calculo;
        }
        Log.v("Conta", "output: " + output);
        return output;
    }
    public static String Execute(FormularioCampo calculado, String argument, Float arredondar) {
        BigDecimal calculo = Conta.Calcular(calculado, argument, arredondar);
        return Conta.ConvertToString(calculo);
    }
    public static String ConvertToString(BigDecimal calculo){
        if (calculo == null) {
            return null;
        }
        // Whole numbers print without decimals: 15.0 gives "15", while 2.5 gives "2.5" from the
        // float value.
        if (calculo.floatValue() == calculo.intValue()) {
            return String.valueOf(calculo.intValue());
        } else {
            return String.valueOf(calculo.floatValue());
        }
    }
    //endregion
}
