/*
 * Stand-in for the SwipeRevealLayout library's ViewBinderHelper (com.chauthai.swipereveallayout),
 * which no registry serves. Written for this app from its callers.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open/closed and locked state of swipe rows by the id of the item they show, so a
 * recycled row shows the state of its new item, and optionally lets only one row stay open.
 */
public class ViewBinderHelper {

    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Set<String> opened = new HashSet<>();
    private final Set<String> locked = new HashSet<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setListener(new SwipeRevealLayout.Listener() {
            @Override
            public void onOpened(SwipeRevealLayout l) {
                if (openOnlyOne) {
                    for (String other : new HashSet<>(opened)) {
                        if (!other.equals(id)) closeLayout(other);
                    }
                }
                opened.add(id);
            }

            @Override
            public void onClosed(SwipeRevealLayout l) {
                opened.remove(id);
            }
        });
        layout.setLocked(locked.contains(id));
        if (opened.contains(id)) layout.open();
        else layout.close();
    }

    public void closeLayout(String id) {
        opened.remove(id);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null) layout.close();
    }

    public void lockSwipe(String id) {
        locked.add(id);
        SwipeRevealLayout layout = layouts.get(id);
        if (layout != null) layout.setLocked(true);
    }
}
