/*
 * Shows one news article in one of two modes, chosen by a boolean intent extra. In the first, a
 * lock-screen preview card is filled from intent extras. In the second, a full page is loaded into
 * a WebView whose URL is ContentManager's base URL plus a news id taken from an extra or from a
 * deep-link path. onCreate and onNewIntent both read the mode, toggle the two layouts and call
 * initContent, which fills the newsId, url, title and imageUrl fields that the share, report and
 * navigation handlers read later. A Handler receives message 1 when the page finishes loading and
 * message 2 when the report button is tapped, and the entry-source flags decide whether leaving
 * the screen opens NewsActivity first.
 */
package com.lansalix.text.translate.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lansalix.text.translate.R;
import com.lansalix.text.translate.Widget.ContentWebView;
import com.lansalix.text.translate.Widget.ReportDialog;
import com.lansalix.text.translate.analytics.Analytics;
import com.lansalix.text.translate.content.ContentManager;
import com.lansalix.text.translate.util.AdManager;
import com.lansalix.text.translate.util.DisplayUtils;

public class MessageActivity extends BaseActivity {
    private static final String LOG_TAG = com.lansalix.text.translate.StringDecoder.decode("");
    /**
     * Set to true either by initContent when the article comes from a data URI or by an intent
     * extra. When this flag, fromPush or fromNotification is true, back, up and next-news open
     * NewsActivity before this screen finishes.
     */
    private boolean fromDeepLink;
    private boolean fromPush;
    private boolean fromNotification;
    private ViewGroup viewContainer;
    private ContentWebView webView;
    private ProgressBar progressBar;
    private LinearLayout messageLayout;
    private RelativeLayout newsLayout;
    private RelativeLayout nextNewsButton;
    private TextView whatsappButton;
    private TextView shareButton;
    private ImageView reportButton;
    private ReportDialog reportDialog;
    private ImageView imageView;
    private TextView titleView;
    private TextView contentView;
    private LinearLayout contentContainer;
    /**
     * Kept in a field so onResume can remove the previous listener before adding a new one;
     * without that, each resume would stack another height-capping listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener contentLayoutListener;
    private RelativeLayout shareContainer;
    private RelativeLayout gtContainer;
    /**
     * Read before setContentView so the lock-screen theme takes effect. It is only reassigned when
     * an intent carries the extra, so an intent without it keeps the earlier mode.
     */
    private boolean lockScreen;
    /**
     * Reset to false on every lock-screen initContent. It picks the target of launchNextScreen and
     * whether the lock-screen ad is shown instead of logging the show event.
     */
    private boolean fromAd;
    private String newsId;
    private String url;
    private String title;
    /**
     * Starts empty so the preview text has a value when no content extra arrived.
     */
    private String content = "";
    private String imageUrl;
    private RelativeLayout adContainer;

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the activity. Both the page-finished callback and the report button post to it
     * rather than touching views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted once the page has loaded. It hides the spinner and reveals the container,
                // which releaseWebView left GONE and onNewIntent set INVISIBLE.
                case 1:
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (viewContainer != null) {
                        viewContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // Any exception from creating or showing the dialog is printed and swallowed,
                    // leaving the screen unchanged. The news id is handed to the dialog after show
                    // is called.
                    try {
                        reportDialog = new ReportDialog();
                        reportDialog.show(getSupportFragmentManager(),null);
                        reportDialog.setNewsId(newsId);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // In lock-screen mode back does nothing at all. Otherwise web history is consumed first,
        // and only when it is empty does the activity show an interstitial and close.
        if (!lockScreen) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                if (fromDeepLink || fromPush || fromNotification) {
                    Intent intent = new Intent(this, NewsActivity.class);
                    startActivity(intent);
                }
                AdManager.showInterstitial(this);
                super.onBackPressed();
            }
        }
    }

    /**
     * Registered with the web view so page script can call onRecomendClick. It repoints newsId,
     * url, title and imageUrl at the tapped item, so later share and report actions use that item.
     * It touches no views and does not load the page itself.
     */
    private class RecommendBridge {
        @JavascriptInterface
        public void onRecomendClick(String newsId, String title, String imageUrl) {
            MessageActivity.this.newsId = newsId;
            // Plain concatenation: with base "B/" and id "42" the url becomes "B/42".
            url = ContentManager.getInstance().getBaseUrl() + newsId;
            MessageActivity.this.title = title;
            MessageActivity.this.imageUrl = imageUrl;
            ContentManager.getInstance().setCurrentNewsId(newsId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                lockScreen = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
            }
        }
        // setTheme must precede setContentView, or the lock-screen style would not apply to the
        // inflated layout.
        if (lockScreen) {
            setTheme(R.style.lock_screen);
        }
        setContentView(R.layout.activity_message);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewContainer = findViewById(R.id.viewContainer);
        progressBar = findViewById(R.id.progress_bar);
        messageLayout = findViewById(R.id.message);
        newsLayout = findViewById(R.id.news);
        shareContainer = findViewById(R.id.share_container);
        adContainer = findViewById(R.id.ad_container);
        nextNewsButton = findViewById(R.id.next_news);
        whatsappButton = findViewById(R.id.whatsapp);
        shareButton = findViewById(R.id.share);
        reportButton = findViewById(R.id.report);

        // Follows the same exit rule as back but skips the web-history check, so it always leaves
        // this screen.
        nextNewsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (fromDeepLink || fromPush || fromNotification){
                    Intent intent = new Intent(MessageActivity.this, NewsActivity.class);
                    startActivity(intent);
                }
                AdManager.showInterstitial(MessageActivity.this);
                finish();
            }
        });
        imageView = findViewById(R.id.img);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        // Tapping the preview card hands off to launchNextScreen, which also finishes this
        // activity.
        newsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNextScreen();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().logLockScreenCancel();
                finish();
            }
        });

        contentContainer = findViewById(R.id.content_container);
        gtContainer = findViewById(R.id.gt_container);

        // Must run after every findViewById above, because both branches of initContent write to
        // these views.
        initContent();

        if (lockScreen) {
            if (newsLayout != null) {
                newsLayout.setVisibility(View.VISIBLE);
            }
            if (messageLayout != null) {
                messageLayout.setVisibility(View.GONE);
            }
        } else {
            if (newsLayout != null) {
                newsLayout.setVisibility(View.GONE);
            }
            if (messageLayout != null) {
                messageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed because initContent reads getIntent(); without it the new extras
        // would be ignored and the old article reloaded.
        super.onNewIntent(intent);
        setIntent(intent);
        Log.d(LOG_TAG, com.lansalix.text.translate.StringDecoder.decode(""));
        if (intent != null) {
            if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                lockScreen = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
            }
        }
        if (lockScreen) {
            if (newsLayout != null) {
                newsLayout.setVisibility(View.VISIBLE);
            }
            if (messageLayout != null) {
                messageLayout.setVisibility(View.GONE);
            }
        } else {
            if (newsLayout != null) {
                newsLayout.setVisibility(View.GONE);
            }
            if (messageLayout != null) {
                messageLayout.setVisibility(View.VISIBLE);
            }
            // In article mode the spinner is shown and the container hidden until handler message
            // 1 arrives. The share bar is re-shown because initContent may have hidden it for an
            // earlier empty url.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (shareContainer != null) {
                shareContainer.setVisibility(View.VISIBLE);
            }
            if (viewContainer != null) {
                viewContainer.setVisibility(View.INVISIBLE);
            }
        }
        initContent();
    }

    private void launchNextScreen() {
        Intent intent;
        // For an ad card, another MessageActivity is opened with the news id, a boolean set to
        // true and, when non-empty, the image URL. Otherwise StartUpActivity gets the same extras
        // after the click is logged.
        if (fromAd) {
            intent = new Intent(MessageActivity.this, MessageActivity.class);
            intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), newsId);
            intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), true);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), imageUrl);
            }
        } else {
            Analytics.getInstance().logLockScreenNewsClick();
            intent = new Intent(MessageActivity.this, StartUpActivity.class);
            intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), newsId);
            intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), true);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                intent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), imageUrl);
            }
        }
        // Open and source events are logged for the same newsId before this screen closes.
        startActivity(intent);
        Analytics.getInstance().logNewsOpen(newsId);
        Analytics.getInstance().logNewsSource(newsId, com.lansalix.text.translate.StringDecoder.decode(""));
        finish();
    }

    private void initContent() {
        // Lock-screen mode shows a preview card; otherwise the article is loaded in a web view
        if (lockScreen) {
            // Each field below is overwritten only when its extra is present, so values from an
            // earlier intent survive if a later one omits them.
            fromAd = false;
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                    newsId = intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode(""));
                }
                if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                    title = intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode(""));
                }
                if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                    content = intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode(""));
                }
                if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                    imageUrl = intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode(""));
                }
                fromAd = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
            }

            // The image view is shown only for a non-empty URL. Glide shows a placeholder while
            // loading and center-crops the result.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(this).load(imageUrl).apply(RequestOptions.placeholderOf(R.mipmap.default_1)).apply(RequestOptions.centerCropTransform()).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
            titleView.setText(title);
            contentView.setText(content);

            if (fromAd) {
                AdManager.showLockScreenAd(this, gtContainer);
            } else {
                Analytics.getInstance().logLockScreenShow();
            }
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // An explicit id extra takes precedence over any data URI on the same intent.
                if (intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode(""))) {
                    newsId = intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode(""));
                    url = ContentManager.getInstance().getBaseUrl() + newsId;
                    ContentManager.getInstance().setCurrentNewsId(newsId);
                } else if (intent.getData() != null) {
                    Uri uri = intent.getData();
                    String uriValue = uri.toString();
                    Log.d(LOG_TAG, com.lansalix.text.translate.StringDecoder.decode("") + uriValue);

                    String uriScheme = uri.getScheme();
                    Log.d(LOG_TAG, com.lansalix.text.translate.StringDecoder.decode("") + uriScheme);

                    String uriHost = uri.getHost();
                    Log.d(LOG_TAG, com.lansalix.text.translate.StringDecoder.decode("") + uriHost);

                    String uriPath = uri.getPath();
                    Log.d(LOG_TAG, com.lansalix.text.translate.StringDecoder.decode("") + uriPath);

                    // The path minus its leading slash must start with the base URL. For example,
                    // with base "B/" and path "/B/42", url becomes "B/42" and newsId becomes "42".
                    // A null or empty path, an empty base, or a mismatch finishes the activity and
                    // returns before loadAd.
                    String baseUrl = ContentManager.getInstance().getBaseUrl();
                    if (uriPath == null || uriPath.length() < 1 || baseUrl == null || baseUrl.isEmpty()
                            || !uriPath.substring(1).startsWith(baseUrl)) {
                        finish();
                        return;
                    }
                    url = uriPath.substring(1);
                    newsId = url.substring(baseUrl.length());
                    ContentManager.getInstance().setCurrentNewsId(newsId);
                    fromDeepLink = true;
                    Analytics.getInstance().logDeepLinkOpen(url);
                } else {
                    // With neither an id extra nor data there is nothing to show, so the screen
                    // closes without loading an ad.
                    finish();
                    return;
                }

                // Prefetches the news list when it is empty, otherwise the recommend list when
                // that is empty. At most one of the two loads starts per call.
                if (ContentManager.getInstance().getNewsList().isEmpty()) {
                    ContentManager.getInstance().loadNews();
                } else if (ContentManager.getInstance().getRecommendList().isEmpty()) {
                    ContentManager.getInstance().loadRecommendList();
                }
                // Drops any web view left by an earlier intent so onNewIntent does not stack
                // pages. It also leaves the container GONE until handler message 1.
                releaseWebView();

                webView = new ContentWebView(this, new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // After each page load, a script is run, the spinner swap is posted, the
                        // finish is logged, and another script's result replaces title. The share
                        // buttons read title later.
                        view.loadUrl(com.lansalix.text.translate.StringDecoder.decode(""));
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                        Analytics.getInstance().logPageFinished(com.lansalix.text.translate.StringDecoder.decode(""), url);
                        webView.evaluateJavascript(com.lansalix.text.translate.StringDecoder.decode(""), new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object value) {
                                onTitleReceived((String) value);
                            }

                            public void onTitleReceived(String value) {
                                title = value;
                            }
                        });
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error) {
                        super.onReceivedError(view, request,error);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request,WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request,errorResponse);
                    }

                    @Override
                    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                        super.onReceivedSslError(webView,handler,error);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

                RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                // The web view fills the container that handler message 1 later makes visible.
                viewContainer.addView(webView, webParams);

                String ua = webView.getSettings().getUserAgentString();
                // A suffix is appended to the default user agent. JavaScript is enabled because
                // both the bridge and evaluateJavascript depend on it.
                webView.getSettings().setUserAgentString(ua + com.lansalix.text.translate.StringDecoder.decode(""));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                // The interface is added before loadUrl, since WebView exposes a newly added
                // interface only to pages loaded after the call.
                webView.addJavascriptInterface(new RecommendBridge(), com.lansalix.text.translate.StringDecoder.decode(""));
                webView.loadUrl(url);

                // Overwrites any image URL left by the bridge or an earlier intent, falling back
                // to empty when the extra is absent.
                imageUrl = intent.hasExtra(com.lansalix.text.translate.StringDecoder.decode("")) ? intent.getStringExtra(com.lansalix.text.translate.StringDecoder.decode("")) : "";
                // Keeps true when the data-URI branch already set it; otherwise the extra decides.
                if (!fromDeepLink) {
                    fromDeepLink = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
                }
                fromPush = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
                fromNotification = intent.getBooleanExtra(com.lansalix.text.translate.StringDecoder.decode(""), false);
                // A plain entry shows the normal interstitial and a notification entry shows the
                // notification one. An entry from push or deep link alone shows none.
                if (!fromDeepLink && !fromPush && !fromNotification) {
                    AdManager.showInterstitial(this);
                } else if (fromNotification) {
                    AdManager.showNotificationInterstitial(this);
                }

                // Sends title, a space and url to one fixed package. When that package has no
                // matching activity, ActivityNotFoundException is caught and a toast is shown
                // instead.
                whatsappButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Analytics.getInstance().logWhatsappShare(title);
                            Intent shareIntent = new Intent(com.lansalix.text.translate.StringDecoder.decode(""));
                            shareIntent.setPackage(com.lansalix.text.translate.StringDecoder.decode(""));
                            shareIntent.setType(com.lansalix.text.translate.StringDecoder.decode(""));
                            shareIntent.putExtra(com.lansalix.text.translate.StringDecoder.decode(""), title + " " + url);
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(MessageActivity.this, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().logShare(title);
                        // The title is passed for two parameters, along with the current url and
                        // imageUrl.
                        ContentManager.getInstance().share(MessageActivity.this, url, title, title, imageUrl);
                    }
                });
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the handler so the report dialog is opened from message 2
                        // rather than from the click itself.
                        if(handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                });

                // Hides the share bar when there is no url to share.
                if (url == null || url.isEmpty()) {
                    shareContainer.setVisibility(View.GONE);
                }
            }
        }
        // Reached in both modes, except after the early finish-and-return paths above.
        loadAd();
    }

    private void loadAd() {
        // Fills adContainer with a banner. The numeric argument is passed to AdManager unchanged.
        AdManager.loadBanner(this, com.lansalix.text.translate.StringDecoder.decode(""), 3, adContainer);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In lock-screen mode the content height is capped on every layout pass so that content,
        // 60dp and the ad container fit the screen. For example, with a 2000px screen, 60dp at
        // 180px and a 500px ad, content taller than 1320px is set to 1320. The next pass then sums
        // exactly 2000, which is not greater, so the cap stops re-triggering.
        if (lockScreen) {
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(contentLayoutListener);
            contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(contentLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (contentContainer.getHeight() + DisplayUtils.dpToPx(60.0F) +
                            gtContainer.getHeight() > DisplayUtils.getScreenHeight()) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
                        layoutParams.height = DisplayUtils.getScreenHeight() - DisplayUtils.dpToPx(60.0F) - gtContainer.getHeight();
                        Log.d(com.lansalix.text.translate.StringDecoder.decode(""), com.lansalix.text.translate.StringDecoder.decode("") + layoutParams.height);
                        contentContainer.setLayoutParams(layoutParams);
                    }
                }
            });
        } else {
            // Ad resume is only needed in article mode, where ads were loaded with this activity.
            AdManager.resume(this);
        }
    }

    private void releaseWebView() {
        // The web view is detached from its parent before destroy, and the field is nulled so a
        // later call skips it. Nothing happens if the layout was never found.
        if (viewContainer != null) {
            viewContainer.removeAllViews();
            viewContainer.setVisibility(View.GONE);

            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only article mode owns a web view and ads to free; lock-screen mode just lets the
        // activity go.
        if(!lockScreen) {
            releaseWebView();
            AdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button follows the same exit rule as next-news. The method returns true for every
        // item, so the base class never sees a menu selection.
        if (id == android.R.id.home) {
            if (fromDeepLink || fromPush || fromNotification){
                Intent intent = new Intent(this, NewsActivity.class);
                startActivity(intent);
            }
            AdManager.showInterstitial(this);
            finish();
        }
        return true;
    }
}
