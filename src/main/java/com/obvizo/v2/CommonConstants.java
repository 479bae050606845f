package com.obvizo.v2;

/**
 * Constants shared by the whole app.
 */
public final class CommonConstants {

    /** The app's custom link scheme; the deep links that open its screens start with it. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "housemusicapp://";

    private CommonConstants() {
    }
}
