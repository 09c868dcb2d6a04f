/*
 * Holds a condition list parsed from an argument string and evaluates it against the field of its
 * owning parameter. `StringUtil.compararCondicoes` runs the check in "string" mode. `isTrue` is
 * only an alias of `validate`.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class Condicoes {
    private final FormularioCampoParametro formularioCampoParametro;
    private final String argumento;
    /**
     * Replaced as a whole by `set`; it may become null if the parser returns null, and `isEmpty`
     * treats that the same as an empty list.
     */
    private List<List<String>> condicoes = new ArrayList<>();

    /**
     * Uses the parameter's own argument as the condition text.
     */
    public Condicoes(FormularioCampoParametro formularioCampoParametro){
        this(formularioCampoParametro, formularioCampoParametro.getArgumento());
    }

    public Condicoes(FormularioCampoParametro formularioCampoParametro, String argumento){
        this.formularioCampoParametro = formularioCampoParametro;
        this.argumento = argumento;
        set(argumento);
    }

    public void set(String argumento){
        this.condicoes = StringUtil.parseCondicoes(argumento);
    }

    public boolean isEmpty(){
        return (this.condicoes == null || this.condicoes.size() == 0);
    }

    public boolean validate(){
        return StringUtil.compararCondicoes(this.formularioCampoParametro.getFormularioCampo(), this.condicoes, "string");
    }
    public boolean isTrue(){
        return this.validate();
    }
}
