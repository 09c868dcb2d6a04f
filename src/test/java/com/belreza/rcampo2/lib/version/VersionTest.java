/*
 * Checks the two comparisons a Version makes against the server's: isOutdated, true here for a
 * higher numero and false for an equal one or null, and mandatoryUpdate, true when the installed
 * numero lies below the server's minima.
 */
package com.belreza.rcampo2.lib.version;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/**
 * The update check compares the installed version with the one the server publishes, both read
 * with Gson as VersionManager reads them.
 */
public class VersionTest {

    private static Version version(String json) {
        return new Gson().fromJson(json, Version.class);
    }

    @Test
    public void onlyAStrictlyHigherNumberIsAnUpdate() {
        Version instalada = version("{\"numero\":6.32}");
        assertTrue(instalada.isOutdated(version("{\"numero\":6.33}")));
        assertFalse(instalada.isOutdated(version("{\"numero\":6.32}")));
        // A missing server version counts as no update.
        assertFalse(instalada.isOutdated(null));
    }

    @Test
    public void updateIsMandatoryOnlyBelowAPositiveMinimum() {
        Version instalada = version("{\"numero\":6.32}");
        // Installed 6.32 is below the minimum 6.35, so the update is forced; the next line's 6.30
        // minimum leaves it optional.
        assertTrue(instalada.mandatoryUpdate(version("{\"numero\":6.40,\"minima\":6.35}")));
        assertFalse(instalada.mandatoryUpdate(version("{\"numero\":6.40,\"minima\":6.30}")));
        assertFalse(instalada.mandatoryUpdate(version("{\"numero\":6.40,\"minima\":0}")));
    }
}
