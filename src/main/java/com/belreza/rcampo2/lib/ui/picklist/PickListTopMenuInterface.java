/*
 * Declares the click callback a top-menu entry implements for the picker and its current page.
 */
package com.belreza.rcampo2.lib.ui.picklist;

public interface PickListTopMenuInterface {

    interface TopMenuItem {
        void click(PickLists pickLists, PickList pickList);
    }
}
