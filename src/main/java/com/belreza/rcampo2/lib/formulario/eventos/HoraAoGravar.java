/*
 * Stamps the field with a time just before validation. When the field's input parameter is an
 * InputCurrentDateTime, its result is written unless the field is a date-time field and the result
 * is non-empty. Otherwise a field that is not a date-time field gets the current local date-time,
 * and a date-time field is left unchanged.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class HoraAoGravar extends FormularioCampoParametro {

    public HoraAoGravar(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onPreValidation() {
        boolean isDateTime = formularioCampo.isDateTime();
        FormularioCampoParametro input = formularioCampo.getInput();
        if(input != null && input instanceof InputCurrentDateTime) {
            String result = input.getResult();
            // A date-time field with a non-empty result keeps its current value; in every other
            // case the result, even an empty one, is written.
            if(isDateTime && !result.isEmpty()) {
                return;
            }
            formularioCampo.set(result);
            return;
        }
        if(!isDateTime) {
            DateTimeLocal agora = DateTimeLocal.instance();
            String value = agora.str().dateTime();
            // muda valor
            formularioCampo.set(value);
            return;
        }
    }
}
