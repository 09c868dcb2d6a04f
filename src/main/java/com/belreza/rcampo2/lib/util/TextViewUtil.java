package com.belreza.rcampo2.lib.util;

import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.belreza.rcampo2.lib.util.log.Logger;

/**
 * Static helpers for clear-on-touch behaviour, compound drawables and input-type handling on
 * TextViews.
 */
public class TextViewUtil {

    /**
     * Verifica se um determinado evento representa o de limpar apenas
     * a TextView de um item, comumente utilizado em formularios
     * @param view
     * @param event
     * @return true se permitido limpar
     */
    public static boolean isTouchToClearText(View view, MotionEvent event) {
        boolean touchEnable = false;
        // Only ACTION_DOWN on a TextView counts, so moves and ups never clear.
        if (view == null || event == null || event.getAction() != MotionEvent.ACTION_DOWN || !(view instanceof TextView))
            return false;

        TextView textView = ((TextView) view);
        // Index 2 of getCompoundDrawables is the right-hand drawable; the hit zone is its width
        // measured back from the view's right edge.
        final Drawable drawableClean = textView.getCompoundDrawables()[2];
        if (drawableClean != null && event.getX() >= (textView.getWidth() - drawableClean.getBounds().width()))
            touchEnable = true;

        return touchEnable;
    }

    /**
     * Limpa a text view em uso
     * @param view
     */
    public static void clear(View view) {
        try {
            // AutoCompleteTextView extends EditText, so subclasses are tested before TextView.
            // Clearing the Editable keeps the same text object.
            if (view != null && view instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) view).getText().clear();
            }
            else if (view != null && view instanceof EditText) {
                ((EditText) view).getText().clear();
            }
            else if (view != null && view instanceof TextView) {
                ((TextView) view).setText(null);
            }
        }
        catch (Exception e) {
            Logger.me(TextViewUtil.class, "clear", e.toString());
        }
    }

    /**
     * Altera a image em determinado container this TextView
     * @param textView
     * @param start
     * @param top
     * @param end
     * @param bottom
     */
    public static void setCompoundDrawablesRelativeWithIntrinsicBounds(TextView textView, @DrawableRes int start, @DrawableRes int top, @DrawableRes int end, @DrawableRes int bottom) {
        // Ids of 0 or less mean "no drawable" for that side, since 0 is not a valid resource id.
        if (textView == null || textView.getContext() == null) return;

        try {
            Drawable mDrawableStart = null, mDrawableTop = null, mDrawableEnd = null,  mDrawableBottom = null;
            if (start > 0)
                mDrawableStart = textView.getContext().getResources().getDrawable(start);
            if (top > 0)
                mDrawableTop = textView.getContext().getResources().getDrawable(top);
            if (end > 0)
                mDrawableEnd = textView.getContext().getResources().getDrawable(end);
            if (bottom > 0)
                mDrawableBottom = textView.getContext().getResources().getDrawable(bottom);

            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, mDrawableStart, mDrawableTop, mDrawableEnd, mDrawableBottom);
        }
        catch (Exception e) {
            // A missing resource is logged, not thrown, and the drawables stay unchanged.
            Logger.me(TextViewUtil.class, "setCompoundDrawablesRelativeWithIntrinsicBounds", e);
        }
    }

    /**
     * Altera a imagem em determinado container this TextView
     * @param textView
     * @param start
     * @param top
     * @param end
     * @param bottom
     */
    public static void setCompoundDrawablesRelativeWithIntrinsicBounds(TextView textView, @Nullable Drawable start, @Nullable Drawable top, @Nullable Drawable end, @Nullable Drawable bottom) {
        try {
            if (textView != null && textView.getContext() != null) {
                // Relative means start and end follow the layout direction, and each drawable is
                // sized to its intrinsic bounds.
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
            }
        }
        catch (Exception e) {
            Logger.me(TextViewUtil.class, "setCompoundDrawablesRelativeWithIntrinsicBounds", e);
        }
    }

    /**
     * Verifica se um evento de TOUCH ocorreu num componente apropriado, Right Image para limpar o texto
     * @param textView
     * @param motionEvent
     * @return false se nao for um componente adequado ou motionEvent inadequado
     */
    public static boolean isTouchToClearText(TextView textView, MotionEvent motionEvent) {
        // Unlike the View overload, this one checks no action type, so any event in the zone
        // returns true. A TextView-typed argument selects this overload.
        if (textView != null && motionEvent != null) {
            try {
                Drawable drawableLeft = textView.getCompoundDrawables()[2];
                if (drawableLeft != null) {
                    // Verifica se foi no componente de clear
                    int x = (textView.getWidth() - drawableLeft.getBounds().width());
                    if (motionEvent.getX() >= x) {
                        return true;
                    }
                }
            }
            catch (Exception ex) { Logger.me(TextViewUtil.class, "isTouchToClearText", ex); }
        }

        return false;
    }

    /**
     * Desabilita o Input type para retirar o conteudo de um Autocomplete, definindo
     * como inputType 0 e voltando ao original
     * @param view
     * @param event
     */
    public static void consumeEvent(TextView view, MotionEvent event) {
        // view must be non-null. TYPE_NULL during the touch keeps the keyboard from opening;
        // restoring afterwards keeps normal typing.
        int inputType = view.getInputType();
        view.setInputType(InputType.TYPE_NULL);
        view.onTouchEvent(event);
        view.setInputType(inputType);
    }
}
