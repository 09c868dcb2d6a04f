/*
 * Runs a step-by-step picker: each entry registered in PickListAttributes gets one PickList, and
 * the ViewAnimator's displayed child index selects which list is active. Callers fill the static
 * topMenus and attributes through add() and clear() before launch, and onCreate rebuilds the
 * static pickLists from them. Search text from the TextBox reaches the active list at once when
 * empty, or after a 1500 ms debounce through the Handler. next() and previous() move the index.
 * Stepping before the first list finishes with RESULT_CANCELED, and stepping past the last returns
 * the launch extras plus PickListAttributes.getSelected() as RESULT_OK.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PickLists extends AppCompatActivity {

    /**
     * Receives the text posted by the debounce TimerTask, which runs on the Timer's own thread. It
     * searches in the PickList whose index equals the displayed child.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            String pesquisa = inputMessage.getData().getString("pesquisa");
            int index = viewAnimator.getDisplayedChild();
            PickList pickList = pickLists.get(index);
            pickList.search(pesquisa);
        }
    };
    /**
     * Chooses the custom keyboard over the standard one when the search box is touched. It is
     * saved under "mostrar_teclado_customizado", and on a fresh start it is read from the
     * launching intent's extras.
     */
    private boolean mostrarTecladoCustomizado;
    private TextBox txtPesquisa;
    private TextView txtTotal;
    public ViewAnimator viewAnimator;
    public boolean topMenuClicked;

    /**
     * Static, so menus registered before launch persist across instances until clear() runs.
     */
    public static List<PickListTopMenu> topMenus = new ArrayList<>();
    /**
     * Index i here matches PickListAttributes index i and the ViewAnimator child index used for
     * every lookup.
     */
    public static List<PickList> pickLists = new ArrayList<>();

    private Keyboard keyboard;

    private Animation animationFromLeftToFront;
    private Animation animationFromRightToFront;
    private Animation animationFromFrontToLeft;
    private Animation animationFromFrontToRight;

    @Override
    protected void onSaveInstanceState(Bundle paramBundle) {
        paramBundle.putBoolean("mostrar_teclado_customizado", mostrarTecladoCustomizado);
        super.onSaveInstanceState(paramBundle);
    }

    /**
     * Prefers the saved state and falls back to the intent extras on a first launch. The value
     * stays false when neither has the key.
     */
    private void restoreInstanceState(Bundle bundle) {
        if (bundle == null) {
            bundle = this.getIntent().getExtras();
        }
        if (bundle != null) {
            mostrarTecladoCustomizado = bundle.getBoolean("mostrar_teclado_customizado", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.RCampo_SplashWithActionBar);

        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.pick_lists);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtPesquisa = this.findViewById(R.id.pesquisa);
        txtTotal = this.findViewById(R.id.total);
        viewAnimator = this.findViewById(R.id.content);

        this.keyboard = new Keyboard(this);
        this.keyboard.initialize();

        animationFromLeftToFront = AnimationUtils.loadAnimation(this, R.anim.move_n100_0);
        animationFromRightToFront = AnimationUtils.loadAnimation(this, R.anim.move_p100_0);

        animationFromFrontToRight = AnimationUtils.loadAnimation(this, R.anim.move_0_p100);
        animationFromFrontToLeft = AnimationUtils.loadAnimation(this, R.anim.move_0_n100);

        txtPesquisa.setListener(new TextBox.Listener() {

            // One Timer per listener, and each change cancels the pending one. Typing "a" then "b"
            // within 1500 ms cancels the "a" task, so only "ab" is searched, 1.5 s after the last
            // key.
            Timer timer;

            @Override
            public void onTextChange(String text) {
                if (timer != null) {
                    timer.cancel();
                }

                // Debounce the search while the user is typing
                if ((text != null) && !text.isEmpty()) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            android.os.Message msg = handler.obtainMessage();
                            Bundle bundle = msg.getData();
                            bundle.putString("pesquisa", text);
                            handler.sendMessage(msg);

                        }
                    }, 1500);
                } else {
                    // Empty or null text skips the delay, so clearing the box restores the list at
                    // once.
                    int index = viewAnimator.getDisplayedChild();
                    PickList pickList = pickLists.get(index);
                    pickList.search(text);
                }
            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent event) {
                if (mostrarTecladoCustomizado) {
                    PickLists.this.keyboard.showCustom(textBox);
                } else {
                    PickLists.this.keyboard.show(textBox);
                }
                // Returning true makes TextBox handle the pressed state, the long press and the
                // cursor placement itself.
                return true;
            }

            @Override
            public void onFocus(TextBox textBox, boolean keyboardOpen) {
            }
        });

        // Drops lists left over from an earlier instance, since the field is static.
        pickLists.clear();

        // Shared by every list. Any scroll hides both keyboards, and returning false leaves the
        // touch to the list so it still scrolls.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    PickLists.this.keyboard.hideAll();
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            };
            GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(PickLists.this, simpleOnGestureListener);

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                this.gestureDetectorCompat.onTouchEvent(event);

                return false;
            }
        };

        // With no registered attributes the list stays empty, and jumpTo(0, true) falls into its
        // index >= size branch, finishing at once with RESULT_OK.
        for (int i = 0; i < PickListAttributes.size(); ++i) {
            PickList pickList = new PickList(PickLists.this, i);

            pickList.setOnTouch(onTouchListener);

            pickLists.add(pickList);
        }

        jumpTo(0, true);

    }

    public String getPesquisaText() {
        return txtPesquisa.getText().toString();
    }

    @Override
    public void onBackPressed() {
        if (keyboard.isCustomVisible()) {
            keyboard.hideAll();
        } else {
            previous();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The cancel entry is added only when topMenus is empty or its last title is not
        // R.string.cancelar.
        if (ListUtil.isEmpty(topMenus) || !TextUtil.equal(topMenus.get(topMenus.size() - 1).getTitle(), getString(R.string.cancelar))) {
            // The menu is appended last, so on the next call the check above finds it and does not
            // add a second one.
            add(new PickListTopMenu(getString(R.string.cancelar), "X") {
                @Override
                public void click(com.belreza.rcampo2.lib.ui.picklist.PickLists pickLists, PickList pickList) {
                    Keyboard.hide(pickLists);
                    pickLists.setResult(RESULT_CANCELED);
                    pickLists.finish();
                }
            });
        }

        for (int i = 0; i < ListUtil.size(topMenus); i++) {
            // Id and order equal the topMenus index, which onOptionsItemSelected uses to map an id
            // back to its menu.
            MenuItem mi = menu.add(Menu.NONE, i, i, topMenus.get(i).getTitle());
            mi.setTitleCondensed(topMenus.get(i).getTitleCondensed());

            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            topMenus.get(i).setMenuItem(mi);
            topMenus.get(i).load(PickLists.this, pickLists.get(viewAnimator.getDisplayedChild()));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }

            // Ids at or beyond topMenus.size() are ignored, yet every non-null item still returns
            // true.
            if (topMenus != null ? item.getItemId() < topMenus.size() : false) {
                PickLists.this.topMenuClicked = true;
                topMenus.get(item.getItemId()).click(PickLists.this, pickLists.get(viewAnimator.getDisplayedChild()));
            }
        }
        return true;
    }

    /**
     * Re-runs each menu's load against the displayed list, for use after the active list changes.
     */
    public void loadOptionsMenu() {
        for (int i = 0; i < ListUtil.size(topMenus); i++) {
            topMenus.get(i).load(PickLists.this, pickLists.get(viewAnimator.getDisplayedChild()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,
                resultCode,
                data);

        Bundle newData = null;
        if (data != null)
        {
            newData = data.getExtras();
        }
        // Only an OK result whose extras are non-empty is forwarded. Any other OK result leaves
        // this activity open.
        Bundle bundle = getBundle();
        Keyboard.hide(this);
        if (resultCode == RESULT_OK && newData != null && newData.size() > 0)
        {
            if (bundle != null && bundle.size() > 0)
            {
                // The launch extras are copied over the child's, so on a duplicate key the launch
                // value wins.
                newData.putAll(bundle);
            }
            Intent intent = new Intent();
            intent.putExtras(newData);
            setResult(RESULT_OK,
                    intent);
            finish();
        }
        else if (resultCode == RESULT_CANCELED)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * Joins the non-empty menu filters with " AND " in topMenus order. For example, "a=1", "" and
     * "b=2" give "a=1 AND b=2", and having no filters gives "".
     */
    public String getFilter() {
        String f = "";
        for (int i = 0; i < ListUtil.size(topMenus); i++) {
            String f2 = topMenus.get(i).getFilter(PickLists.this, pickLists.get(viewAnimator.getDisplayedChild()));
            if (TextUtil.have(f2)) {
                f += (TextUtil.have(f) ? " AND " + f2 : f2);
            }
        }
        return f;
    }

    public void refresh() {
        int index = viewAnimator.getDisplayedChild();
        if (index >= 0 && index < pickLists.size()) {
            PickList pl = pickLists.get(index);
            pl.refresh();
        }
    }

    private void jumpTo(int index) {
        jumpTo(index, false);
    }

    /**
     * With init set, a valid index clears the search and calls init(). Without it, the search is
     * cleared only at index 0 and show() is called. A negative index cancels, and an index past
     * the end returns the selections.
     */
    private void jumpTo(int index, boolean init) {
        if (init && (index >= 0) && (index < pickLists.size())) {
            setTitle(PickListAttributes.get(index).getTitle());
            txtPesquisa.getText().clear();
            PickList pickList = pickLists.get(index);
            pickList.init();
        } else if ((index >= 0) && (index < pickLists.size())) {
            setTitle(PickListAttributes.get(index).getTitle());
            if (index == 0) {
                txtPesquisa.getText().clear();
            }
            PickList pickList = pickLists.get(index);
            pickList.show();
        } else if (index < 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (index >= pickLists.size()) {
            // Selections are written into the launch extras, or into a new Bundle when there are
            // none, so every launch extra is returned too. A selected key equal to a launch key
            // overwrites it.
            Bundle bundle = getBundle();

            for (Map.Entry<String, String> entry : PickListAttributes.getSelected().entrySet()) {
                bundle.putString(entry.getKey(),
                        entry.getValue()
                );
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            // Estabelecido o resultado "OK"
            setResult(RESULT_OK,
                    intent);
            // Destruir sua tela secundária.
            finish();
        }
    }

    public Bundle getBundle() {
        Bundle bundle = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        }
        return (bundle == null ? new Bundle() : bundle);
    }

    /**
     * The current list slides out to the right and the previous one comes in from the left. From
     * index 0 this reaches jumpTo(-1), which cancels.
     */
    public void previous() {
        viewAnimator.setOutAnimation(animationFromFrontToRight);
        viewAnimator.setInAnimation(animationFromLeftToFront);
        txtPesquisa.getText().clear();
        jumpTo(viewAnimator.getDisplayedChild() - 1);
    }

    public void next() {
        next(false);
    }

    /**
     * Passing init as true calls init() on the next list instead of show().
     */
    public void next(boolean init) {
        viewAnimator.setOutAnimation(animationFromFrontToLeft);
        viewAnimator.setInAnimation(animationFromRightToFront);
        jumpTo(viewAnimator.getDisplayedChild() + 1, init);
    }

    /**
     * Counts ViewAnimator children, not pickLists entries.
     */
    public boolean hasNext() {
        return viewAnimator.getDisplayedChild() + 1 < viewAnimator.getChildCount();
    }

    public void setTotal(int total) {
        txtTotal.setText(getString(R.string.total_resultados,
                total)
        );
    }

    public static void add(PickListTopMenu pickListTopMenu) {
        PickLists.topMenus.add(pickListTopMenu);
    }

    public static void add(PickListAttribute pickListAttribute) {
        PickListAttributes.add(pickListAttribute);
    }

    /**
     * Clears only the registrations. pickLists itself is rebuilt in onCreate.
     */
    public static void clear() {
        PickListAttributes.clear();
        topMenus.clear();
    }

    public static int preLoadSize() {
        return PickListAttributes.size();
    }
}
