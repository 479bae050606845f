/*
 * getSection loads the whole file once into a static JSONObject, and it is synchronized so that
 * concurrent first calls parse the file once. Each getter then reads one key of the section it
 * returns. An unknown section yields an empty object, so every getter falls back to its default.
 * The file is opened through GBApplication's context, so no getter may run before the
 * Application's onCreate.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * The settings of each section, read from the settings file shipped in the app's assets:
 * {"gbsettings": {"sections": {"&lt;section id&gt;": {"type": ..., ...}}}}. A section or key that the
 * file lacks reads false, or null for the type.
 */
public final class Settings {

    private static final String SETTINGS_FILE = "settings.json";

    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // optBoolean gives false where the key is missing or the section is unknown.
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }

    /** The section's type, or null when the file gives none or one that names no ModuleType. */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // optString gives "" for a missing type, which matches no constant. For example, "live"
        // becomes "LIVE" and returns ModuleType.LIVE; Locale.ROOT keeps the case mapping the same
        // on every device locale.
        String type = getSection(sectionId).optString("type").toUpperCase(Locale.ROOT);
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equals(type)) {
                return moduleType;
            }
        }
        return null;
    }

    private static synchronized JSONObject getSection(String sectionId) {
        // If reading or parsing fails, sSections stays null, so the next call tries again and
        // throws again.
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                // The \\A delimiter makes the whole stream a single token, read as UTF-8.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
            }
        }
        // A missing section, or one that is not an object, gives an empty object rather than null.
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }
}
