/*
 * Feeds the drawer ListView from the list handed to fetch and notifies the view each time. Rows
 * are built on demand from each entry's icon and text.
 */
package com.belreza.rcampo2.lib.ui.menusidebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.rcampo2.R;

import java.util.List;

class MenuSideBarAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    public List<MenuSideItem> itens;

    public MenuSideBarAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list reference, so later changes show only after another fetch or
     * notification. Returns this for chaining.
     */
    public MenuSideBarAdapter fetch(List<MenuSideItem> itens) {
        this.itens = itens;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        // Reports 0 before the first fetch.
        return itens != null ? itens.size() : 0;
    }

    @Override
    public MenuSideItem getItem(int position) {
        // Has no bounds check, so callers such as selectItem check hasAtPosition first.
        return itens.get(position);
    }

    public boolean hasAtPosition(int position) {
        // True only for a non-null, non-empty list with 0 <= position < size.
        return itens != null && itens.size() > 0 && position >= 0 && position < itens.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row on every call and ignores convertView.
        View workingView = inflater.inflate(R.layout.menu_sidebar_item, parent, false);

        ImageView image = (ImageView)workingView.findViewById(R.id.drawer_item_icon);
        TextView text   = (TextView)workingView.findViewById(R.id.drawer_item_text);

        MenuSideItem item = getItem(position);
        // May be null, for example when the resource id is 0, which leaves the icon empty.
        Drawable imageLabel  = item.getDrawable(context);
        String   textLabel   = item.getText();
        image.setImageDrawable(imageLabel);
        text.setText(textLabel);
        return workingView;
    }
}
