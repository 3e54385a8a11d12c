/*
 * Every ad call is a static method that does nothing, except the listener form of
 * showInterstitial, which calls the listener's onClose straight away. Code that waits for an
 * interstitial to close therefore carries on at once.
 */
package com.lansalix.text.translate.util;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network, which is not rebuilt here: nothing is loaded, banners and ad slots stay empty,
 * and an interstitial that has a close listener closes at once.
 */
public class AdManager {
    public interface AdCloseListener {
        void onClose();
    }

    public static void init(Activity activity) {
    }

    public static void preloadAds(Context context) {
    }

    public static void loadBanner(Activity activity, String placement, int type, ViewGroup container) {
    }

    public static void loadAd(Activity activity, String placement, int type, ViewGroup container) {
    }

    public static void showLockScreenAd(Activity activity, ViewGroup container) {
    }

    public static void showInterstitial(Activity activity) {
    }

    /**
     * Calls back on the caller's thread before returning, so the caller's next step runs inside
     * this call. A null listener throws NullPointerException.
     */
    public static void showInterstitial(Activity activity, AdCloseListener listener) {
        listener.onClose();
    }

    public static void showNotificationInterstitial(Activity activity) {
    }

    public static void showOnExit(Activity activity) {
    }

    public static void resume(Activity activity) {
    }

    public static void destroy() {
    }
}
