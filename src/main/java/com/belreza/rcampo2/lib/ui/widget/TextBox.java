/*
 * Edit box that sends text edits, focus changes and the IME search action to a single Listener.
 * Setting a listener also shows a trailing clear icon. When the listener claims a touch, the box
 * sets its own pressed state, places the cursor on the first line, and after 500 ms of no further
 * touch events opens the context menu and selects all. setListener(null) detaches the watcher and
 * focus listener and hides the icon. setRawText changes the text without reporting it.
 */
package com.belreza.rcampo2.lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.belreza.rcampo2.R;

public class TextBox extends AppCompatEditText {

    public interface Listener {
        void onTextChange(String text);

        boolean onTouch(TextBox textBox, MotionEvent event);

        void onFocus(TextBox textBox, boolean hasFocus);
    }

    /**
     * Pending long-press check. It is replaced on each claimed ACTION_DOWN and removed on every
     * touch event.
     */
    private TextBox.CheckForLongPress checkForLongPress;

    private TextWatcher textWatcher;

    private TextBox.Listener listener;

    private OnFocusChangeListener onFocusChangeListener;

    private boolean clearOptionEnable = false;

    public TextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TextBox.Listener listener) {

        this.listener = listener;

        if (listener == null) {
            removeTextChangedListener(textWatcher);
            textWatcher = null;
            setOnFocusChangeListener(null);
            onFocusChangeListener = null;
            enableClearOption(false);

        } else {
            // Removing the previous watcher first keeps repeated setListener calls from reporting
            // one edit several times.
            removeTextChangedListener(textWatcher);
            addTextChangedListener(
                    textWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            if (TextBox.this.listener != null) {
                                TextBox.this.listener.onTextChange(s.toString());
                            }
                        }
                    }
            );

            enableClearOption(true);

            setOnFocusChangeListener(onFocusChangeListener = new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (TextBox.this.listener != null) {
                        TextBox.this.listener.onFocus(TextBox.this,
                                hasFocus);
                    }
                }
            });

            // Captura ao pressionar enter
            setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            // Only the IME search action re-sends the whole text. This listener
                            // stays installed after setListener(null), where the null check makes
                            // it do nothing. Returning false keeps the default editor action
                            // handling.
                            if (TextBox.this.listener != null) {
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    TextBox.this.listener.onTextChange(getText().toString());
                                }
                            }

                            return false;
                        }
                    }
            );
        }
    }

    /**
     * Detaching the watcher keeps setText from calling onTextChange. The cursor then goes to the
     * end, and the watcher is reattached only if one exists.
     */
    public void setRawText(String text) {
        removeTextChangedListener(textWatcher);
        setText(text);
        if (text != null) {
            setSelection(text.length());
        }
        if (textWatcher != null) {
            addTextChangedListener(textWatcher);
        }
    }

    public void enableClearOption(boolean clearOptionEnable) {
        this.clearOptionEnable = clearOptionEnable;

        // On touch listener para detectar clique no botao de limpar o conteudo do campo.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any later event, including a move, cancels the pending long press.
                removeCallbacks(checkForLongPress);
                if (clearOptionEnable && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Index 2 is the right-hand drawable. The end icon lands there in
                    // left-to-right layouts. With a width of 400 and an icon 48 wide, a touch at x
                    // >= 352 clears the text, which the watcher then reports as an empty string.
                    final Drawable x = getCompoundDrawables()[2];
                    final int start = getWidth() - x.getBounds().width();
                    if (event.getX() >= start) {
                        getText().clear();
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    TextBox.this.requestFocus();
                }
                // When the listener returns false, this returns false too, and the stock EditText
                // touch handling runs instead.
                if (listener != null && listener.onTouch(TextBox.this,
                        event)) {
                    // ACTION_DOWN schedules the long press and falls through to cursor placement,
                    // as ACTION_MOVE does. UP and CANCEL release the pressed state and return.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            TextBox.this.setPressed(true);
                            checkForLongPress = new TextBox.CheckForLongPress();
                            checkForLongPress.setAnchor(event.getX(),
                                    event.getY());
                            checkForLongPress.rememberPressedState();
                            checkForLongPress.rememberWindowAttachCount();
                            TextBox.this.postDelayed(checkForLongPress,
                                    500L);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            TextBox.this.setPressed(false);
                            return true;
                        default:
                            return true;
                    }

                    // Posiciona o cursor no ponto tocado
                    Layout layout = TextBox.this.getLayout();
                    float x = event.getX() + TextBox.this.getScrollX();
                    int offset = layout.getOffsetForHorizontal(0,
                            x);
                    if (offset > 0) {
                        if (x > layout.getLineMax(0)) {
                            TextBox.this.setSelection(offset);
                        } else {
                            TextBox.this.setSelection(offset - 1);
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        // The icon gets intrinsic bounds, which the width check above reads.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                0,
                clearOptionEnable ? R.drawable.places_ic_clear : 0,
                0);
    }

    /**
     * The check fires only if the pressed state matches the one recorded at ACTION_DOWN, the view
     * still has a parent, and the window attach count is unchanged, meaning the view was not
     * detached and reattached.
     */
    private final class CheckForLongPress implements Runnable {

        private int mOriginalWindowAttachCount;

        private boolean mOriginalPressedState;

        private float mX;

        private float mY;

        @Override
        public void run() {

            if (mOriginalPressedState == TextBox.this.isPressed() && (TextBox.this.getParent() != null) && (mOriginalWindowAttachCount == TextBox.this.getWindowAttachCount())) {
                // API 24 and above can anchor the context menu at the touch point.
                if (Build.VERSION.SDK_INT >= 24) {
                    TextBox.this.showContextMenu(mX,
                            mY
                    );
                } else {
                    TextBox.this.showContextMenu();
                }
                TextBox.this.selectAll();
            }
        }

        public void setAnchor(float x,
                              float y) {
            mX = x;
            mY = y;
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = TextBox.this.getWindowAttachCount();
        }

        public void rememberPressedState() {
            mOriginalPressedState = TextBox.this.isPressed();
        }
    }
}
