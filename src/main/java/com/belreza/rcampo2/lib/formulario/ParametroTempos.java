/*
 * Scale parameter subtype that passes its context and argument straight to ParametroEscala.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.Context;

public class ParametroTempos extends ParametroEscala {

    public ParametroTempos(Context context, String argumento) {
        super(context, argumento);
    }

}
