/*
 * Holds ModuleType, which Settings matches against a section's upper-cased type value; LIVE is its
 * only constant.
 */
package com.obvizo.v2.data;

/**
 * Values of the app's settings file.
 */
public final class SettingsConstants {

    /** The type of a section, its "type" in the settings file. */
    public enum ModuleType {
        LIVE
    }

    private SettingsConstants() {
    }
}
