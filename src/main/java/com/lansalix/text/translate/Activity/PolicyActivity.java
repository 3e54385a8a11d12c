/*
 * Shows a web page in a WebView, with a progress bar in front of it and a toolbar whose home
 * button closes the screen. When the page finishes loading, the WebViewClient posts message 1, and
 * the handler hides the progress bar and shows the WebView.
 */
package com.lansalix.text.translate.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;

public class PolicyActivity extends BaseActivity {
    private ProgressBar progressBar;
    private WebView webView;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                if (webView != null)
                    webView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (handler != null)
                    handler.sendEmptyMessage(1);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every followed link is loaded in this same WebView instead of being handed to
                // another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The address comes from StringLookup.decode at runtime.
        webView.loadUrl(StringLookup.decode("HAYVHgBWTlsDNhMJDhUBBB0HAxMVAjpPCwMbFQ0LEhwIB0s8DgFDAkJODFwYExULLA0NGBFATA9KWFkRSz4RHB8EHRVAEAMMWwpwEQMAHREYQBsYDBhaPg0YURkXBQcSShUbDjoPUVRHQVMMRApYWQRpUw9BQEJTWF4OA00HcllbVRcUVVpBCQMVXA=="));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button closes the screen. True is returned for every item, so each
        // selection counts as handled here.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
