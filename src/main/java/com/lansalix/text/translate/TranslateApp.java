/*
 * Keeps the application context in a static field once onCreate runs; getContext returns null
 * before that.
 */
package com.lansalix.text.translate;

import android.app.Application;
import android.content.Context;

/** The application: gives the static helpers their context. */
public class TranslateApp extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
