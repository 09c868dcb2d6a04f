/*
 * Fills a field with a period string that `CalcularPeriodo` computes between a start and an end
 * value. `ParseCampo` resolves names to `[source, raw name, value]` from `tp1000`, `plano` or form
 * fields. `Execute` reads the start from argument 1, falling back to this field itself. The
 * interval comes from argument 2 (default "24MA"), a flag from 3, and the end field from 4, which
 * defaults to "now". On load the field is filled only if empty, unless loading is in progress;
 * every callback recomputes it.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.util.Log;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.FormularioPlano;
import com.belreza.rcampo2.lib.formulario.FormularioTp1000;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

public class DMA extends FormularioCampoParametro {
    public DMA(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }

    //region EVENTOS

    @Override
    public void onLoad() {
        // While the form or the field is loading, the value is recomputed even if the field is
        // filled; otherwise only an empty field is filled.
        if (this.formularioCampos.isLoading() || this.formularioCampo.isOnLoading()) {
        } else {
            if (!this.formularioCampo.isEmpty()) {
                return;
            }
        }
        String result = this.getResult();
        if (result == null) {
            return;
        }
        this.formularioCampo.set(result);
    }

    @Override
    public void onCallback(boolean manual) {
        // Callbacks overwrite without checks, including with null when no period can be computed.
        final String result = this.getResult();
        this.formularioCampo.set(result);
    }

    @Override
    public String getResult(){
        return DMA.Execute(this.formularioCampo, this.argumentos);
    }

    public static String[] ParseCampo(Formulario formulario, String... campoNomes) {
        String[] output = null;
        if(formulario ==  null || campoNomes == null || campoNomes.length <= 0){
            return null;
        }
        // Names are tried in order and the first that resolves wins. Empty names, and plain names
        // that are not form fields, are skipped. `Execute` relies on this to fall back to the
        // field's own name when argument 1 is empty.
        for (String campoNome : campoNomes) {
            if (campoNome == null || campoNome.isEmpty()) {
            } else if (FormularioTp1000.isTp1000Campo(campoNome)) {
                String rawNome = FormularioFunctionsUtil.parseCampoNome(campoNome);
                output = new String[]{"tp1000", rawNome, formulario.formularioTp1000.get(rawNome)};
                break;
            } else if (FormularioPlano.isPlanoCampo(campoNome)) {
                String rawNome = FormularioFunctionsUtil.parseCampoNome(campoNome);
                output = new String[]{"planos", rawNome, formulario.formularioPlano.get(rawNome)};
                break;
            } else {
                FormularioCampo filho = formulario.formularioCampos.getCampo(campoNome);
                if (filho != null) {
                    output = new String[]{"dados", filho.getCampoName(), filho.optValue()};
                    break;
                }
            }
        }
        return (output);
    }

    public static String Execute(FormularioCampo calculado, Record argumentos) {
        if (calculado == null) {
            return null;
        }

        if (argumentos == null) {
            // A null argument record is treated as empty, so every default below applies.
            argumentos = new Record();
        }
        final String[] dataInicialFields = DMA.ParseCampo(calculado.formulario, argumentos.getOpt(1), calculado.getCampoName());
        final String intervalo = !argumentos.getOpt(2).isEmpty() ? argumentos.getOpt(2) : "24MA";
        final boolean incluirCampoVazio = argumentos.getAsBoolean(3, false);
        final String[] dataFinalFields = DMA.ParseCampo(calculado.formulario, argumentos.getOpt(4));

        if (dataInicialFields == null || dataInicialFields.length <= 0) {
            return null;
        }

        String dataInicialString = dataInicialFields[2];
        // The end is taken from argument 4 only when it resolved to a full triple; otherwise "now"
        // is used.
        String dataFinalString = (dataFinalFields != null && dataFinalFields.length == 3) ? dataFinalFields[2] : "now";
        String periodo = (new CalcularPeriodo(calculado.formulario, dataInicialString, dataFinalString, intervalo)).toString();
        Log.v("periodo", String.valueOf(periodo));
        // An empty period returns null, which `onLoad` ignores.
        if (periodo == null || periodo.isEmpty()) {
            return null;
        }

        String filhoCampoName = calculado.getCampoName();
        String calculadoValue = calculado.optValue();
        // When the flag is set, or when the start is this field itself, a non-empty current value
        // is kept as a prefix. Example: value "ABCDEFGHIJKL" with period P gives "ABCDEFGHIJ(P)".
        if (incluirCampoVazio | (dataInicialFields[0].equalsIgnoreCase("dados") && dataInicialFields[1].equalsIgnoreCase(filhoCampoName))) {
            if (!calculadoValue.isEmpty()) {
                return TextUtil.left(calculadoValue, 10) + "(" + periodo + ")";
            }
        }
        return periodo;
    }

    //endregion
}
