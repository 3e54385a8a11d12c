/*
 * Static helpers that read the application context from TranslateApp. Flags and counters live in a
 * private SharedPreferences file, and screen sizes come from the display metrics. Every call
 * fetches the preferences afresh. Writes go through apply, so they are saved in the background.
 */
package com.lansalix.text.translate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.lansalix.text.translate.TranslateApp;

/** Screen sizes, bitmap scaling, the network state and the small counters the app keeps across launches. */
public class DisplayUtils {
    private static final int MAX_IMAGE_SIDE = 1280;

    private static SharedPreferences prefs() {
        return TranslateApp.getContext().getSharedPreferences("display_utils", Context.MODE_PRIVATE);
    }

    private static void increment(String key) {
        // A missing key counts from 0, so the first call stores 1.
        prefs().edit().putInt(key, prefs().getInt(key, 0) + 1).apply();
    }

    public static boolean isPolicyAccepted() {
        return prefs().getBoolean("policy_accepted", false);
    }

    public static void setPolicyAccepted() {
        prefs().edit().putBoolean("policy_accepted", true).apply();
    }

    public static int getRecognizerErrorCount() {
        return prefs().getInt("recognizer_errors", 0);
    }

    public static void incrementRecognizerErrorCount() {
        increment("recognizer_errors");
    }

    public static void onNewsOpened() {
        increment("news_opened");
    }

    /** The exit page is shown once the user has opened news. */
    public static boolean shouldShowExitPage() {
        // This reads the counter that onNewsOpened raises, so a single call is enough to make it
        // true.
        return prefs().getInt("news_opened", 0) > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Scales the bitmap down so that its longer side is at most MAX_IMAGE_SIDE. */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_IMAGE_SIDE) {
            return bitmap;
        }
        // For example, a 4000x3000 bitmap gives a scale of 0.32 and becomes 1280x960. A 1280x720
        // bitmap is returned as the same object.
        float scale = (float) MAX_IMAGE_SIDE / side;
        // Each side is scaled by the same factor and rounded on its own, which keeps the aspect
        // ratio to within a pixel.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    private static DisplayMetrics metrics() {
        return TranslateApp.getContext().getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        // For example, 16 dp at density 2.5 gives 40 px.
        return Math.round(dp * metrics().density);
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }
}
