/*
 * Copies a value into this field from a named source. That source can be a `tp1000`, `plano` or
 * `registo` entry, or another form field. Argument 0 is the main source, argument 1 the conditions
 * and argument 2 a fallback used when the conditions fail. With conditions, the field is
 * overwritten whenever it differs from the source, keeping it in step. Without conditions, it is
 * only filled while empty, on touch or callback.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.FormularioPlano;
import com.belreza.rcampo2.lib.formulario.FormularioRegisto;
import com.belreza.rcampo2.lib.formulario.FormularioTp1000;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.List;

public class Copiar extends FormularioCampoParametro {
    private String campoOrigem;
    /**
     * Parsed from argument index 1; null or empty means the copy is unconditional.
     */
    private List<List<String>> condicoes;
    private String campoOrigemFallback;

    public Copiar(FormularioCampo filho, String argumento, Record _campo, Record _dados) {
        super(filho, argumento, _campo, _dados);
    }
    //region EVENTOS
    @Override
    public void onInitialize() {
        this.campoOrigem = this.argumentos.getOpt(0);
        this.condicoes = StringUtil.parseCondicoes(this.argumentos.getOpt(1));
        this.campoOrigemFallback = this.argumentos.getOpt(2);
        if (this.condicoes == null || this.condicoes.size() <= 0) {
            // The copy hint is shown only for the unconditional mode.
            this.formularioCampo.setCampoHint(R.string.toque_para_copiar_valor);
        }
    }

    @Override
    public void onCallback(boolean manual) {
        super.onCallback(manual);
        final String[] result = this.getResultValues();
        final String campoValue = this.formularioCampo.optValue();

        if (this.condicoes != null && this.condicoes.size() > 0) {
            // The comparison ignores case. In conditional mode an empty source also overwrites, so
            // a source of "" clears the field.
            if (!campoValue.equalsIgnoreCase(result[1])) {
                // Passes the value first and the display text second.
                this.formularioCampo.set(result[1], result[0]);
                return;
            }
        }

        if (this.condicoes == null || this.condicoes.size() <= 0) {
            // In unconditional mode, existing input is never replaced, and an empty source writes
            // nothing.
            if (!this.formularioCampo.hasValue()) {
                if (!result[1].isEmpty()) {
                    this.formularioCampo.set(result[1], result[0]);
                }
            }
        }
    }

    @Override
    public boolean onTouchDown() {
        // Same logic as `onCallback` but without the parent call; it always returns false.
        final String[] result = this.getResultValues();
        final String campoValue = this.formularioCampo.optValue();

        if (this.condicoes != null && this.condicoes.size() > 0) {
            if (!campoValue.equalsIgnoreCase(result[1])) {
                this.formularioCampo.set(result[1], result[0]);
                return false;
            }
        }

        if (this.condicoes == null || this.condicoes.size() <= 0) {
            if (!this.formularioCampo.hasValue()) {
                if (!result[1].isEmpty()) {
                    this.formularioCampo.set(result[1], result[0]);
                }
            }
        }
        return false;
    }

    public String[] getResultValues() {
        // Index 0 holds the display text and index 1 the value; both stay "" when no source name
        // resolves.
        final String[] output = {"", ""};
        // Without conditions, or when they hold, the main source is used; otherwise the fallback
        boolean usarOrigem = (this.condicoes == null || this.condicoes.size() <= 0) || StringUtil.compararCondicoes(this.formularioCampo, this.condicoes, "string");
        String campoOrigemNome = usarOrigem ? this.campoOrigem : this.campoOrigemFallback;
        if (campoOrigemNome == null || campoOrigemNome.isEmpty()) {
        } else if (FormularioTp1000.isTp1000Campo(campoOrigemNome)) {
            output[0] = this.formulario.formularioTp1000.opt(campoOrigemNome);
            output[1] = output[0];
        } else if (FormularioPlano.isPlanoCampo(campoOrigemNome)) {
            output[0] = this.formulario.formularioPlano.opt(campoOrigemNome);
            output[1] = output[0];
        } else if (FormularioRegisto.isCampo(campoOrigemNome)) {
            output[0] = this.formulario.formularioRegisto.opt(campoOrigemNome);
            output[1] = output[0];
        } else if (FormularioCampo.isCampo(campoOrigemNome)) {
            final FormularioCampo campo = this.formularioCampos.getCampo(campoOrigemNome);
            // A form field name that is not found gives an empty pair.
            output[0] = campo != null ? campo.optText() : "";
            output[1] = campo != null ? campo.optValue() : "";
        }
        return output;
    }
    //endregion
}
