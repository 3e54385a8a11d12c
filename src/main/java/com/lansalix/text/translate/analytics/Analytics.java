/*
 * Writes every analytics event as one info line under the tag Analytics: the event name, a space,
 * then its values as Arrays.toString prints them. logNewsSource("42", "web") gives news_source
 * [42, web]. A call with no values, such as logPushOpen, gives push_open []. The fixed event names
 * live in the one-line methods; logEvent takes any name.
 */
package com.lansalix.text.translate.analytics;

import android.util.Log;

import java.util.Arrays;

/** Stand-in for the analytics service: no events leave the device, each one is written to Logcat. */
public class Analytics {
    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Varargs let each method pass zero, one or two values through the same line format.
     */
    private void log(String event, String... values) {
        Log.i(TAG, event + " " + Arrays.toString(values));
    }

    public void logEvent(String event, String value) { log(event, value); }
    public void logOcrEvent(String value) { log("ocr", value); }
    public void logPushOpen() { log("push_open"); }
    public void logTranslate() { log("translate"); }
    public void logTranslateStart() { log("translate_start"); }
    public void logChooseImage() { log("choose_image"); }
    public void logTakePhoto() { log("take_photo"); }
    public void logNewsClick(String title) { log("news_click", title); }
    public void logNewsOpen(String newsId) { log("news_open", newsId); }
    public void logNewsSource(String newsId, String source) { log("news_source", newsId, source); }
    public void logWhatsappClick(String title) { log("whatsapp_click", title); }
    public void logWhatsappShare(String title) { log("whatsapp_share", title); }
    public void logShareClick(String title) { log("share_click", title); }
    public void logShare(String title) { log("share", title); }
    public void logDeepLinkOpen(String url) { log("deep_link_open", url); }
    public void logPageFinished(String page, String url) { log("page_finished", page, url); }
    public void logLockScreenShow() { log("lock_screen_show"); }
    public void logLockScreenCancel() { log("lock_screen_cancel"); }
    public void logLockScreenNewsClick() { log("lock_screen_news_click"); }
}
