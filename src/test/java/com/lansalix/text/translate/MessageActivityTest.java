package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.idleFor;
import static com.lansalix.text.translate.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.lansalix.text.translate.Activity.MessageActivity;
import com.lansalix.text.translate.Activity.NewsActivity;
import com.lansalix.text.translate.content.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    /**
     * One name serves three uses: the article extra, the lock-screen flag extra and the bridge's
     * JavaScript interface name.
     */
    private static final String KEY = StringDecoder.decode("");

    private static MessageActivity open(Intent intent) {
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static WebView webView(MessageActivity activity) {
        // The WebView is added at run time as the container's first child, so it is found by
        // position rather than by id.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.viewContainer)).getChildAt(0);
    }

    private static String sharedText(MessageActivity activity) {
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser, and the text to share is in the intent the chooser
        // wraps.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void loadsTheArticleWithItsBridgeShareReportAndNext() throws Exception {
        String base = ContentManager.getInstance().getBaseUrl();
        MessageActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra(KEY, "2"));
        WebView webView = webView(activity);
        assertEquals(base + "2", shadowOf(webView).getLastLoadedUrl());
        // The page-finished event is delivered by hand, and only then are the content shown and
        // the progress bar hidden.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "2");
        idleFor(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(sharedText(activity).endsWith(base + "2"));

        // the page's recommended article, as its script calls the bridge
        Object bridge = shadowOf(webView).getJavascriptInterface(KEY);
        // Looked up by name, so onRecomendClick must keep exactly this spelling.
        Method click = bridge.getClass().getMethod("onRecomendClick", String.class, String.class, String.class);
        // setAccessible lets the call through even if the bridge class is not public.
        click.setAccessible(true);
        click.invoke(bridge, "5", "Library extends its opening hours", "");
        // After the bridge call the activity shows article 5, so sharing now gives that article's
        // URL.
        assertTrue(sharedText(activity).endsWith(base + "5"));

        activity.findViewById(R.id.report).performClick();
        // Lets the report dialog appear before the test looks it up.
        idleFor(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.next_news).performClick();
        // Next news starts no activity; it only finishes this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkInsideTheBaseUrlOpensItsArticleAndUpGoesToTheNews() {
        String url = ContentManager.getInstance().getBaseUrl() + "3";
        // Everything after the news/ prefix is taken as the full article URL.
        MessageActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("translate://news/" + url)));
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up starts NewsActivity and then finishes this screen.
        assertEquals(NewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinkOutsideTheBaseUrlCloses() {
        MessageActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("translate://news/http://example.org/3")));
        // A link outside the base URL closes the screen at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockScreenShowsThePreviewCardAndCancelCloses() {
        MessageActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra(KEY, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.news).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
