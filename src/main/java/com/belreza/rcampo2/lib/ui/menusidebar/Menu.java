/*
 * Binds one TextView to the MenuSideItem at menuIndex in MenuSideBar's static list. When that list
 * is null or empty, or the index is out of range, the TextView is hidden (GONE) and no item is
 * kept. Otherwise the TextView takes the item's visibility, text and top drawable, and a click
 * runs the item's action and then the optional Listener.
 */
package com.belreza.rcampo2.lib.ui.menusidebar;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class Menu {

    private MenuSideItem menuSideItem;
    private int menuIndex;
    private Activity activity;
    private TextView textView;
    private Listener listener;

    public Menu(Activity activity, int menuIndex, TextView textView,
                Listener listener) {
        this.activity = activity;
        this.menuIndex = menuIndex;
        this.textView = textView;
        this.listener = listener;
        // For example, with three items, index 3 or -1 gives GONE; valid indices are 0 to 2.
        if(MenuSideBar.itens==null || MenuSideBar.itens.size() <= 0 || menuIndex<0 || menuIndex>= MenuSideBar.itens.size()) {
            if(textView!=null) {
                textView.setVisibility(View.GONE);
            }
            return;
        }
        menuSideItem = MenuSideBar.itens.get(menuIndex);
        if (textView == null) return;
        // A hidden item uses INVISIBLE, not GONE, so it still takes up its place in the layout.
        textView.setVisibility(menuSideItem.isVisible() ? View.VISIBLE : View.INVISIBLE);
        textView.setText(menuSideItem.getText());
        textView.setCompoundDrawablesWithIntrinsicBounds(
                null, menuSideItem.getDrawable(activity), null, null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item's action runs before afterClick, so the listener sees its effects.
                menuSideItem.performClick(activity);
                if(Menu.this.listener!=null) Menu.this.listener.afterClick(Menu.this);
            }
        });
    }

    public interface Listener {
        void afterClick(Menu menu);
    }
}
