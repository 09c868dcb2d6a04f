/*
 * Puts a green dot on days that have completed plans, using tipo 1 and dot position 1 of the base
 * decorator.
 */
package com.belreza.rcampo2.activities.planos;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.planos.Planos;

public class PlanosCalendarioDecoratorConcluidos
    extends PlanosCalendarioDecorator {

    public PlanosCalendarioDecoratorConcluidos(Context context, Planos planos) {
        super(planos, 1, 1, context.getResources().getColor(R.color.green));
    }
}
