/*
 * Stand-in for the SignatureView library (com.kyanogen.signatureview), which no registry serves.
 * Written for this app from its callers (the signature and whiteboard screens).
 */
package com.kyanogen.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A canvas the finger draws on. Its drawing is a bitmap of the view's size on a white background,
 * as the library's default; a bitmap given with setBitmap replaces it and is drawn on further.
 */
public class SignatureView extends View {

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean empty = true;
    private float lastX, lastY;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setPenColor(int color) {
        pen.setColor(color);
    }

    public void setBitmap(Bitmap source) {
        if (source == null) return;
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(bitmap);
        empty = false;
        invalidate();
    }

    /** A copy of the drawing, as large as the view (at least 1x1 before the first layout). */
    public Bitmap getSignatureBitmap() {
        return drawing().copy(Bitmap.Config.ARGB_8888, true);
    }

    public boolean isBitmapEmpty() {
        return empty;
    }

    public void clearCanvas() {
        drawing().eraseColor(Color.WHITE);
        empty = true;
        invalidate();
    }

    private Bitmap drawing() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            canvas = new Canvas(bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || (bitmap != null && !empty)) return;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas viewCanvas) {
        super.onDraw(viewCanvas);
        if (bitmap != null) viewCanvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap b = drawing();
        float x = event.getX() * b.getWidth() / Math.max(1, getWidth());
        float y = event.getY() * b.getHeight() / Math.max(1, getHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                canvas.drawPoint(x, y, pen);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                canvas.drawLine(lastX, lastY, x, y, pen);
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        empty = false;
        invalidate();
        return true;
    }
}
