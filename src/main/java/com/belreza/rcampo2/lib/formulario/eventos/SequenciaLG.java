/*
 * Fills an empty field with an LG code when the field is tapped, using a Nascimento calculator
 * configured from the arguments. onInitialize reads the code field name, offset, mode, count
 * grouping and a flag, and creates the calculator only when the offset and mode pass its check.
 * Without a calculator, taps do nothing. onTouchDown first uses a non-empty value from getTp1000Lg
 * and otherwise asks the calculator for a new LG, showing a toast about the outcome when toasts
 * are enabled.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.eventos.sequenciaLG.LG;
import com.belreza.rcampo2.lib.formulario.eventos.sequenciaLG.Nascimento;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

public class SequenciaLG extends FormularioCampoParametro {

    private LG lg;

    public SequenciaLG(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {
        String codigo = FormularioFunctionsUtil.parseCampoNome(argumentos.get(1, "3"));
        int offset = argumentos.getAsInt(2, 3);
        int modo = argumentos.getAsInt(3, 1);
        String contarPor = argumentos.get(4);
        // Stored negated: argument 5 set to true gives false here, while the default gives true.
        boolean contarCeu = !argumentos.getAsBoolean(5, false);

        // The calculator is not created when offset is not greater than modo, unless both are
        // zero. The defaults, 3 and 1, pass.
        if (offset != 0 || modo != 0) {
            if (offset <= modo) {
                return;
            }
        }

        lg = new Nascimento(formularioCampo, codigo, offset, modo, contarPor, contarCeu);
        formularioCampo.setCampoHint(R.string.toque_para_sequenciar);
    }


    @Override
    public boolean onTouchDown() {
        if (formularioCampo.hasValue() || formularioCampo.isGettingFocus() || lg == null) {
            return false;
        }

        String newLg = lg.getTp1000Lg();
        if ( newLg != null && !newLg.isEmpty() ) {
            formularioCampo.set(newLg);
            if (showToast) {
                formulario.toastLong(R.string.sequenciaLGA_animal_com_lg_definido);
            }
            return false;
        }

        newLg = null;
        LG newLgObject = null;
        // A failing calculation is logged and then handled below as no result.
        try {
            newLgObject = lg.novo();
            newLg = newLgObject.getLg();
        } catch(Exception e) {
            Logger.me(getClass(), "onTouchDown", e);
        }

        if (newLg == null || newLg.isEmpty()) {
            // nao foi possivel calcular o lg deste animal
            if (showToast) {
                formulario.toastLong(R.string.sequenciaLGA_nao_foi_possivel_calcular);
            }
            return false;
        }

        formularioCampo.set(newLg);
        if (showToast && newLgObject != null && newLgObject.comOrigem()) {
            formulario.toastLong(newLgObject.getOrigem());
        }

        return false;
    }
}
