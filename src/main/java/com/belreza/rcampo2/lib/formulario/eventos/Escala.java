/*
 * Turns the field's numeric value into a scale result through ParametroEscala and reports it.
 * Argument 0 configures the scale and argument 1 is an optional message template. execute computes
 * the result record and formats it; onLoseFocusToSibling shows it in an alert together with the
 * scale's message, and onLabelMessage joins it to the scale's label text.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ParametroEscala;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

public class Escala extends FormularioCampoParametro {

    private ParametroEscala escala;
    private String message;

    public Escala(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onInitialize() {
        escala = new ParametroEscala(formulario, argumentos.getOpt(0));
        message = argumentos.getOpt(1);
    }

    @Override
    public void onLoseFocusToSibling() {
        String response = execute();
        if(response != null && !response.isEmpty()) {
            response += "\n\n" + escala.getMessage(false);
            FormularioAlert.Ok(formulario, formularioCampo.getLabelText(), response);
        }
    }

    /**
     * Reads the field as a Float and passes it to ParametroEscala.calcular, whose null return
     * makes execute return null.
     */
    public Record getEscala() {
        Float valor = formularioCampo.getAsFloat();
        return escala.calcular(valor);
    }

    public String execute() {
        Record result = getEscala();
        if(result == null) {
            return null;
        }
        // The plain "resultado1" integer is returned only when no template is set; otherwise the
        // template is filled from the result record by StringUtil.parseText.
        int valorResultado = result.getAsInt("resultado1");
        if(message != null && !message.isEmpty()) {
            return StringUtil.parseText(formulario, message, result);
        }
        return String.valueOf(valorResultado);
    }

    @Override
    public String onLabelMessage() {
        String labelMsg = escala.getMessage(true);
        String msg = execute();
        // When either part is empty the label text alone is returned, so a result with no label
        // text is dropped.
        if(labelMsg != null && !labelMsg.isEmpty() && msg != null && !msg.isEmpty()) {
            msg += "\n\n" + labelMsg;
        }
        else {
            msg = labelMsg;
        }
        return msg;
    }
}
