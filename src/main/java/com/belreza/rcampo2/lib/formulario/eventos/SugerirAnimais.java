/*
 * Attaches a FormularioCampoSugerir helper to its field, uses the argument as the helper's SQL
 * filter, and registers itself with the form's field collection so others can reach the helper
 * through getFormularioCampoSugerir. Clear, load and populate events are passed on to the helper;
 * load passes the field's current value.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoSugerir;

public class SugerirAnimais extends FormularioCampoParametro {

    private FormularioCampoSugerir formularioCampoSugerir;

    public SugerirAnimais(FormularioCampo campo, String argumento, Record argumentos, Record objectsArray) {
        super(campo, argumento, argumentos, objectsArray);
    }

    @Override
    public void onInitialize() {

        // The helper is created only here, so onClear, onLoad and onPopulate need onInitialize to
        // have run first.
        formularioCampoSugerir = new FormularioCampoSugerir(formularioCampo);
        formularioCampoSugerir.setSqlFilter(argumento);

        formulario.formularioCampos.addSugereAnimais(this);
    }

    @Override
    public void onClear() {
        formularioCampoSugerir.clear();
    }

    @Override
    public void onLoad() {
        String siaCurrent = formularioCampo.optValue();
        formularioCampoSugerir.load(siaCurrent);
    }

    @Override
    public void onPopulate() {
        formularioCampoSugerir.populate();
    }

    public FormularioCampoSugerir getFormularioCampoSugerir() {
        return formularioCampoSugerir;
    }
}
