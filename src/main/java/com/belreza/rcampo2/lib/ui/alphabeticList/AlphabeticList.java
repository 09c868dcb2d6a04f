/*
 * Builds a touch-driven column of index characters, '#' then A to Z, that lets a user pick one
 * initial to filter a record list. fetch scans records for the initials that occur, and colorify
 * creates the letter views on first use and recolors them. The touch handler then marks the letter
 * under the finger, stores it as the selection and reports each change to the Listener.
 * buildSqlFilter turns the current selection into a WHERE fragment on the filter column. The
 * selection field ties these together: while it is set, fetch does nothing, and clear resets it.
 */
package com.belreza.rcampo2.lib.ui.alphabeticList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class AlphabeticList extends LinearLayout {
    private Listener listener;
    /**
     * The currently selected letter, or null. Every onSelect call reports the new value of this
     * field.
     */
    private AlphabeticItem item;
    private List<AlphabeticItem> items;
    /**
     * Initials found by the last fetch, stored by colorify. The touch handler colors these black
     * when they are not under the finger.
     */
    private List<String> highlights;
    /**
     * The column compared in buildSqlFilter, while sqlField below is the record field read in
     * fetch. Both are trimmed by their setters, and a null or empty value turns off the step that
     * uses it.
     */
    private String sqlFilterField;
    private String sqlField;

    public AlphabeticList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization();
    }

    /**
     * True while a letter is selected, which is also when fetch skips recoloring.
     */
    public boolean seleted() {
        return this.item != null;
    }

    public AlphabeticList setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public AlphabeticList setSqlFilterField(String sqlFilterField) {
        this.sqlFilterField = TextUtil.trim(sqlFilterField);
        return this;
    }

    public AlphabeticList setSqlField(String sqlField) {
        this.sqlField = TextUtil.trim(sqlField);
        return this;
    }

    public AlphabeticList setSqlFields(String sqlField, String sqlFilterField) {
        setSqlField(sqlField); setSqlFilterField(sqlFilterField); return this;
    }

    /**
     * Returns a fragment beginning with " AND " to append to a WHERE clause, or "" when there is
     * no filter field or no selection. For field nome and letter B it gives " AND
     * UPPER(SUBSTR(TRIM(IFNULL(nome, '')), 1, 1)) = 'B' ".
     */
    public String buildSqlFilter() {
        if (sqlFilterField == null || sqlFilterField.isEmpty() || item == null)
            return "";

        // Takes the first character after trimming and treats NULL as empty, so NULL and blank
        // values give an empty string that neither branch below matches.
        String dbField = "SUBSTR(TRIM(IFNULL(" + sqlFilterField + ", '')), 1, 1)";
            String text = item.letter();

        // '#' selects rows whose first character is not an ASCII letter. Any other letter is
        // already upper case, so only the column side needs UPPER.
        if (text.equalsIgnoreCase("#"))
            return " AND " + dbField + " REGEXP '[^a-zA-Z]' ";
        else
            return " AND UPPER(" + dbField + ") = '" + text + "' ";
    }

    public AlphabeticList initialization() {
        setOnTouchListener(new OnTouchListener() {
            // The selection held when the current gesture began. It lasts only until the first
            // move, so a plain tap on the letter that was already selected can be detected on
            // release.
            AlphabeticItem currentItem;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Without child views, a listener or items, the touch is not consumed.
                if ((getChildCount() <= 0) || (listener == null) || (items == null) || (items.size() == 0)) return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new gesture hides the keyboard and remembers the prior selection, then
                        // falls into the move handling so that the press itself selects a letter.
                        Keyboard.hide(view);
                        currentItem = item;
                        // falls through to the selection handling below
                    case MotionEvent.ACTION_MOVE:
                        // Any drag cancels the tap-to-deselect that ACTION_UP checks for.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) currentItem = null;

                        AlphabeticItem selectedItem = null;

                        float x = event.getX();
                        float y = event.getY();

                        // status: 2 = selected, 1 = highlighted, 0 = default
                        for (int index=0;(index < getChildCount()) && (index < items.size());index++) {
                            View child = getChildAt(index);
                            AlphabeticItem item = items.get(index);

                            if ((selectedItem == null) && inView(x, y, child)) {
                                selectedItem = item;
                                item.status(2);
                            } else if ((highlights != null) && (highlights.contains(item.letter())))
                                item.status(1);
                            else
                                item.status(0);

                        }

                        // Nothing changes when the finger is off every letter and there is no
                        // selection, or when it stays on the selected letter. Otherwise the
                        // selection moves, becoming null if the finger has left all letters, and
                        // the listener is told. Both branches consume the event.
                        if (((selectedItem == null) && (item == null)) ||
                            ((selectedItem != null) && (item != null) && (selectedItem == item)))

                            return true;
                        else {
                            item = selectedItem;
                            listener.onSelect(item);
                            return true;
                        }
                    // Release toggles the selection off. With B selected, a press on B keeps B
                    // without a callback, and lifting without moving then clears it and reports
                    // null. A press on C instead selects C, so currentItem (B) no longer equals
                    // item and nothing is cleared.
                    case MotionEvent.ACTION_UP:
                        if ((listener != null) && (currentItem != null) && (item != null) && (currentItem == item)) {
                            currentItem = null;
                            item = null;
                            listener.onSelect(null);
                        }
                }

                return false;
            }
        });

        return this;
    }

    /**
     * Each child is widened by 5 pixels to the left and right but not vertically. A child spanning
     * x 100 to 140 accepts any x from 95 to 145.
     */
    private boolean inView(float x, float y, View child) {
        if (child == null) return false;

        int approx = 5;

        return (x >= child.getLeft() - approx) && (y >= child.getTop()) &&
                (x <= child.getRight() + approx) && (y <= child.getBottom());
    }

    /**
     * Drops the selection without recoloring or calling the listener, so the next fetch runs
     * again.
     */
    public void clear() {
        item = null;
    }

    public void fetch(Records records) {
        // While a letter is selected, the highlights are left as they are.
        if (item != null) return;

        List<String> highlights = new ArrayList<>();

        if ((sqlField != null) && (!sqlField.isEmpty()) && (records != null))
             for (Record record: records) {
                // Each non-blank value contributes its upper-cased first character. When
                // TextUtil.regex returns null or empty for that character, the value counts under
                // '#'. Duplicates are skipped, so the list holds at most one entry per initial.
                String text = record.getOpt(sqlField).trim();

                if (text.isEmpty()) continue;

                String initial = text.substring(0, 1).toUpperCase();
                String letter = TextUtil.regex(initial, "[A-Z]");
                if ((letter == null) || (letter.isEmpty())) letter = "#";

                if (!highlights.contains(letter)) highlights.add(letter);
            }

        // With no sqlField or no records the list stays empty, and colorify still runs, building
        // the views and giving every letter status 0.
        colorify(highlights);
    }

    private void colorify(List<String> highlights) {
        if (highlights == null) highlights = new ArrayList<>();
        this.highlights = highlights;
        // Views are built only on the first call, while items is still null. Later calls reuse
        // items by index, which relies on items following the order of letters.
        boolean definition = items == null;

        String letters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        if (definition) {
            removeAllViews();
            items = new ArrayList<>();
        }

        for (Integer index=0; index < letters.length(); index++) {
            String letter = String.valueOf(letters.charAt(index));
            AlphabeticItem item;

            if (definition) {
                // A height of 0 with weight 1 gives each of the 27 letters an equal share of the
                // height when the layout stacks vertically.
                LinearLayout.LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1.0f);
                params.gravity = Gravity.CENTER;
                TextView view = new TextView(getContext());
                view.setText(letter);
                view.setPadding(20, 0, 20, 0);
                view.setLayoutParams(params);
                addView(view);

                item = new AlphabeticItem(letter, view);
                items.add(item);
            } else
                item = items.get(index);

            // The selection stays red across refreshes, and highlighted initials are black.
            if ((this.item != null) && (this.item == item))
                item.status(2);
            else if (highlights.contains(letter))
                item.status(1);
            else
                item.status(0);
        }

        // The column is shown only once a listener is set, so setListener must come before the
        // fetch whose colorify call should make it appear.
        if (listener == null)
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);
    }

    /**
     * onSelect receives the newly selected item, or null when the selection is cleared.
     */
    public interface Listener {
        void onSelect(AlphabeticItem item);
    }
}
