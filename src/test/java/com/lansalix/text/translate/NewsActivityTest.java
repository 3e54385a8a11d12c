/*
 * Robolectric tests of NewsActivity's list. The first page of five items loads asynchronously, and
 * the tests check each row layout. They then follow taps on articles, the ad row, back, and the
 * share and report buttons. Loading more and pull-to-refresh are driven by real touch events on
 * the refresh layout. waitFor polls the adapter count because pages arrive off the main thread.
 * The exit page depends on DisplayUtils' news counter, so opening an article changes what back
 * does.
 */
package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.idleFor;
import static com.lansalix.text.translate.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansalix.text.translate.Activity.ExitActivity;
import com.lansalix.text.translate.Activity.MessageActivity;
import com.lansalix.text.translate.Activity.NewsActivity;
import com.lansalix.text.translate.content.ContentManager;
import com.lansalix.text.translate.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    /**
     * Set by openNews, which every test calls first.
     */
    private NewsActivity activity;
    private ListView list;

    private void openNews() throws InterruptedException {
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        list = activity.findViewById(R.id.news_list);
        // Waiting for the full first page makes sure the list is filled before any row is read.
        waitFor(() -> list.getAdapter().getCount() == 5);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter instead of reading an on-screen child, so rows that
        // are off screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private void drag(float fromY, float toY) {
        View layout = activity.findViewById(R.id.refreshLayout);
        long time = SystemClock.uptimeMillis();
        // Sends a down, a move and an up 50 ms apart at x 50. Moving up from 300 to 250 at the end
        // of the list asks for more items; moving down from 50 to 400 at the top pulls to refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void listShowsEachTypeAndOpensAnArticle() throws Exception {
        openNews();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        View withImage = row(0);
        assertEquals("City opens a new riverside park", ((TextView) withImage.findViewById(R.id.title)).getText());
        assertEquals("Anna Reyes", ((TextView) withImage.findViewById(R.id.name)).getText());
        assertEquals("30", ((TextView) withImage.findViewById(R.id.share)).getText());
        assertEquals(View.VISIBLE, withImage.findViewById(R.id.img).getVisibility());
        // Row 4's layout has the image view but hides it.
        assertEquals(View.GONE, row(4).findViewById(R.id.img).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.img_3).getVisibility());
        // Row 3 is recognised only by the presence of its ad container.
        assertNotNull(row(3).findViewById(R.id.ad_container));

        list.performItemClick(row(3), 3, 3);
        // Clicking the ad row opens nothing and leaves the news counter at zero, so the exit page
        // stays off.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!DisplayUtils.shouldShowExitPage());
        list.performItemClick(row(1), 1, 1);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), article.getComponent().getClassName());
        // Opening an article raises the counter that DisplayUtils reads, which turns the exit page
        // on.
        assertTrue(DisplayUtils.shouldShowExitPage());

        activity.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWithoutTheExitPageBeforeAnyArticle() throws Exception {
        openNews();
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadMoreAtTheEndAndPullToRefresh() throws Exception {
        openNews();
        // Scrolls to the last row and lets the list lay out before the drag.
        list.setSelection(4);
        idleFor(100);
        drag(300, 250);
        // The second page adds three items, making eight.
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals("Bakery wins a prize for its bread", ((ContentManager.NewsItem) list.getAdapter().getItem(7)).getTitle());

        // past the end: the page comes back empty, the load ends and the list stays
        ViewGroup layout = activity.findViewById(R.id.refreshLayout);
        // The loading footer is the refresh layout's last child.
        View loadingMore = layout.getChildAt(layout.getChildCount() - 1);
        list.setSelection(7);
        idleFor(100);
        drag(300, 250);
        // The footer is visible right after the drag and hidden once the empty page comes back.
        assertEquals(View.VISIBLE, loadingMore.getVisibility());
        waitFor(() -> loadingMore.getVisibility() == View.GONE);
        assertEquals(8, list.getAdapter().getCount());

        list.setSelection(0);
        idleFor(100);
        // A downward drag from the top reloads, and the list goes back to the first page's five
        // items.
        drag(50, 400);
        waitFor(() -> list.getAdapter().getCount() == 5);
    }

    @Test
    public void rowActionsShareAndReport() throws Exception {
        openNews();
        View row = row(0);
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Row 0's shared text ends with the base URL plus its id, 1.
        assertTrue(text.endsWith(ContentManager.getInstance().getBaseUrl() + "1"));

        row.findViewById(R.id.whatsapp).performClick();
        // Only checks that the second share button starts some activity.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        row.findViewById(R.id.report).performClick();
        // Lets the report dialog show before its positive button is pressed.
        idleFor(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }
}
