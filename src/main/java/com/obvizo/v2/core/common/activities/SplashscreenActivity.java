package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher activity. A tap on the media notification opens it with a deep link to the playing
 * section and item in its intent's data; the app has no section screens to route that link to.
 */
public class SplashscreenActivity extends Activity {
}
