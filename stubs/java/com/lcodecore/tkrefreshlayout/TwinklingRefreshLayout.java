/*
 * Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry serves; written from the
 * app's calls. It holds a list: pulling down at the list's top refreshes, and at the list's end a move up (with auto
 * load more) or a pull up loads more. finishRefreshing() and finishLoadmore() end them.
 */
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class TwinklingRefreshLayout extends LinearLayout {
    private static final float PULL_DP = 48;
    private RefreshListenerAdapter listener;
    private boolean autoLoadMore;
    private View headerView;
    private View bottomView;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    public void setHeaderView(View view) {
        headerView = replace(headerView, view, 0);
    }

    public void setBottomView(View view) {
        bottomView = replace(bottomView, view, -1);
    }

    private View replace(View old, View view, int index) {
        removeView(old);
        view.setVisibility(GONE);
        addView(view, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Ends the refresh. */
    public void finishRefreshing() {
        refreshing = false;
        if (headerView != null) headerView.setVisibility(GONE);
    }

    /** Ends the load of more. */
    public void finishLoadmore() {
        loadingMore = false;
        if (bottomView != null) bottomView.setVisibility(GONE);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView && getChildAt(i) != bottomView) return getChildAt(i);
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null && content() != null
                && !refreshing && !loadingMore) {
            float moved = event.getY() - downY;
            float pull = PULL_DP * getResources().getDisplayMetrics().density;
            if (moved > pull && !content().canScrollVertically(-1)) {
                refreshing = true;
                if (headerView != null) headerView.setVisibility(VISIBLE);
                listener.onRefresh(this);
            } else if (moved < (autoLoadMore ? 0 : -pull) && !content().canScrollVertically(1)) {
                loadingMore = true;
                if (bottomView != null) bottomView.setVisibility(VISIBLE);
                listener.onLoadMore(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
