package com.belreza.rcampo2.lib.formulario.eventos.subformulario;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

public class ParametroSubFormularioCampo extends FormularioCampoParametro {

    public ParametroSubFormularioCampo(FormularioCampo formularioCampo, String nome, Record formularioRecord, Record camposRecord) {
        super(formularioCampo, nome, formularioRecord, camposRecord);
    }

    @Override
    public void onPopulate() {
        // caso não deva popular os campos associados a este parametro
        if (!formulario.onPopulate) return;
        // obter o identificador do subformulário que neste caso é o primeiro argumento
        String id = argumentos.getOpt(0);
        // inserir campo para o subformulário definido
        SubFormularios.put(id, formularioCampo);
    }

}
