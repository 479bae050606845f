/*
 * Settings reads its assets through the context stored here, and getAppContext returns null until
 * onCreate has run.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; it keeps the application context for the classes that have none of their
 * own.
 */
public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
