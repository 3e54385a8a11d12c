/*
 * A WebView whose WebViewClient is set at construction, so page events go to the caller's client
 * from the first load.
 */
package com.lansalix.text.translate.Widget;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web view an article is shown in. */
public class ContentWebView extends WebView {
    public ContentWebView(Context context, WebViewClient client) {
        super(context);
        setWebViewClient(client);
    }
}
