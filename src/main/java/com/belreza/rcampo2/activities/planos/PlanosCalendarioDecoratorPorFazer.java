/*
 * Puts a gray dot on days that have plans still to do, using tipo 0 and dot position 0.
 */
package com.belreza.rcampo2.activities.planos;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.planos.Planos;

public class PlanosCalendarioDecoratorPorFazer
    extends PlanosCalendarioDecorator {

    public PlanosCalendarioDecoratorPorFazer(Context context, Planos planos) {
        super(planos, 0, 0, context.getResources().getColor(R.color.gray));
    }
}
