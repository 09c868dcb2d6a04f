/*
 * Base class for one entry of the picker's top menu. It holds a full title, a condensed title, an
 * optional SQL filter and the MenuItem it is bound to, while subclasses supply click. Here load
 * does nothing and getFilter returns the stored filter; both receive the picker and page so
 * subclasses can work per page.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import android.view.MenuItem;

public abstract class PickListTopMenu implements PickListTopMenuInterface.TopMenuItem {

    protected MenuItem viewMenuItem;
    protected String title;
    protected String titleCondensed;
    protected String filter;

    public PickListTopMenu(String title) {
        // The one-argument form uses the same text for both titles.
        this(title, title);
    }

    public PickListTopMenu(String title, String titleCondensed) {
        this.title = title;
        this.titleCondensed = titleCondensed;
    }

    public void load(PickLists pickLists, PickList pickList) {

    }

    public PickListTopMenu setFilter(String filter) {
        this.filter = filter;
        return this;
    }

    public String getFilter(PickLists pickLists, PickList pickList) {
        return filter;
    }

    public void setMenuItem(MenuItem viewMenuItem) {
        this.viewMenuItem = viewMenuItem;
    }

    public MenuItem getViewMenuItem() {
        return viewMenuItem;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitleCondensed(String titleCondensed) {
        this.titleCondensed = titleCondensed;
    }

    public String getTitleCondensed() {
        return titleCondensed;
    }
}
