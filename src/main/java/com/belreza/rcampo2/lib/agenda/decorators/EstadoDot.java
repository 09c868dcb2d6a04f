/*
 * Draws a filled circle on a day's bottom line in a fixed colour, shifted sideways by a slot
 * number so several dots can sit side by side.
 */
package com.belreza.rcampo2.lib.agenda.decorators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class EstadoDot implements LineBackgroundSpan {
    private int position;
    private int radius;
    private int color;

    public EstadoDot(int radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence charSequence, int start, int end, int lineNumber) {
        int oldColor = paint.getColor();
        paint.setColor(color);

        int x = (left + right) / 2;
        x -= 20;
        // Slots are three radii apart, starting 20 pixels left of centre; with radius 7, slot 0 is
        // at centre − 20 and slot 2 at centre + 22.
        x += (position * (radius * 3));

        canvas.drawCircle(x, bottom, radius, paint);
        paint.setColor(oldColor);
    }
}
