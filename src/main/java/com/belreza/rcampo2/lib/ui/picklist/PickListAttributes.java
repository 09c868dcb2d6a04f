/*
 * Keeps the ordered, process-wide list of picker steps. A step's index in this list is the page
 * position adapters use, and it is also the order in which createQuery applies earlier selections.
 * The list must be filled before pages are built; add ignores nulls.
 */
package com.belreza.rcampo2.lib.ui.picklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PickListAttributes {

    private static List<PickListAttribute> pickListAttributesList = new ArrayList<>();

    public static void add(PickListAttribute pickListAttribute) {
        if (pickListAttribute != null) {
            pickListAttributesList.add(pickListAttribute);
        }
    }

    public static List<PickListAttribute> all() {
        return pickListAttributesList;
    }

    public static void clear() {
        pickListAttributesList.clear();
    }

    public static PickListAttribute get(int position) {
        if (position >= 0 && position < pickListAttributesList.size()) {
            return pickListAttributesList.get(position);
        }
        return null;
    }

    public static int size() {
        if (pickListAttributesList == null) {
            return 0;
        }
        else {
            return pickListAttributesList.size();
        }
    }

    /**
     * Maps each step's key to its selected value. A value can be null for a step not yet chosen,
     * and when two steps share a key the later step's value wins.
     */
    public static HashMap<String, String> getSelected() {
        HashMap<String, String> selected = new HashMap<>();
        for (PickListAttribute pickListAttribute : pickListAttributesList) {
            selected.put(pickListAttribute.getKey(), pickListAttribute.getSelected());
        }
        return selected;
    }
}
