/*
 * Turns free text into an Android string resource name and looks it up, returning the original
 * text when no such resource exists.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;

public class Traducoes {

    private Context context;

    public Traducoes(Context context) {
        this.context = context;
    }

    /**
     * Builds the name by trimming, applying TextUtil.normalize and lowercasing. It then drops
     * every character other than letters, digits, underscore and whitespace, joins whitespace runs
     * with "_", prefixes "_" and caps the result at 255 characters. Blank or null input gives
     * null.
     */
    public static String toStringId(String s) {
        String s0 = (null != s) ? s.trim() : "";
        if (s0.isEmpty()) return null;
        s0 = "_" + TextUtil.normalize(s0).toLowerCase().replaceAll("[^0-9a-zA-Z_\\s]+", "").replaceAll("\\s+", "_");
        return (s0.length() > 255) ? s0.substring(0, 255) : s0;
    }

    public int getIdentifier(String s) {
        if (null == s || s.isEmpty()) return 0;
        return context.getResources().getIdentifier(s, "string", context.getPackageName());
    }

    /**
     * Null, blank or unmatched text comes back unchanged, because getIdentifier returns 0 for
     * those.
     */
    public String get(String s) {
        int i = getIdentifier(toStringId(s));
        return (i == 0) ? s : context.getResources().getString(i);
    }

}
