package com.belreza.rcampo2.lib.agenda.decorators;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.agenda2.Dia;

public class DiaSpan implements LineBackgroundSpan {
    private Dia dia;

    public DiaSpan(Dia dia) {
        this.dia = dia;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence charSequence, int start, int end, int lineNum) {
        // Size, colour and alignment are saved here and restored at the end, so the shared Paint
        // leaves this span as it found it.
        float lastSize = paint.getTextSize();
        int lastColor = paint.getColor();
        Paint.Align lastAlign = paint.getTextAlign();

        // Step is an eighth of the canvas width; with a width of 320, step is 40 and the interval
        // text is centred at left + 38.
        int step = (canvas.getWidth() / 4) / 2;
        int x = left + step - 2;

        paint.setTextSize(17);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(dia.strIntervalo(), x, bottom + 12, paint);

        // The first letter sits a third of a step further than the rest, so the interval text gets
        // more room; with step 40, x moves by 13 + 40 = 53.
        x += step / 3 + step;

        paint.setColor(dia.momentoOcupado(Momento.MANHA) ? Color.RED : Color.GRAY);
        canvas.drawText("M", x, bottom + 12, paint);
        x += step;

        paint.setColor(dia.momentoOcupado(Momento.INTERMEDIO) ? Color.RED : Color.GRAY);
        canvas.drawText("I", x, bottom + 12, paint);
        x += step;

        paint.setColor(dia.momentoOcupado(Momento.TARDE) ? Color.RED : Color.GRAY);
        canvas.drawText("T", x, bottom + 12, paint);

        paint.setTextSize(lastSize);
        paint.setColor(lastColor);
        paint.setTextAlign(lastAlign);
    }
}
