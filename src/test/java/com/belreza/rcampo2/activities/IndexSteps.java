package com.belreza.rcampo2.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.animal.AnimalFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Steps the home-screen tests share: a fresh app process, a login that also downloads the herds,
 * and the toolbar search that opens an animal's card.
 */
public final class IndexSteps {

    private IndexSteps() {
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Taps the toolbar search, types the text and picks the suggestion at the position given;
     * returns the animal card that opens.
     */
    public static AnimalFragment openAnimalCard(Index index, String text, int position) throws Exception {
        AutoCompleteTextView field = search(index, text, 5000);
        assertTrue("no suggestion for " + text, field.getAdapter().getCount() > position);
        // the suggestions drop down in a popup window; the user taps the row
        android.view.View content = shadowOf(index.getApplication()).getLatestPopupWindow().getContentView();
        android.widget.ListView list = content instanceof android.widget.ListView ? (android.widget.ListView) content
                : findList(content);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        AnimalFragment card = (AnimalFragment) index.getSupportFragmentManager().findFragmentById(R.id.animalInfo);
        assertNotNull(card);
        return card;
    }

    /**
     * Taps the toolbar search and types the text; waits up to the timeout for the suggestions and,
     * as the window would, drops their list down. Returns the search field.
     */
    public static AutoCompleteTextView search(Index index, String text, long timeoutMillis) throws Exception {
        if (index.findViewById(R.id.search_src_text) == null || !index.findViewById(R.id.search_src_text).isShown()) {
            index.findViewById(R.id.search).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AutoCompleteTextView field = index.findViewById(R.id.search_src_text);
        field.requestFocus();
        field.setText(text);
        // the filter runs on its own thread and publishes on the main looper
        if (poll(() -> field.getAdapter().getCount() > 0, timeoutMillis)) field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    private static android.widget.ListView findList(android.view.View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the timeout passes. */
    public static boolean poll(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
