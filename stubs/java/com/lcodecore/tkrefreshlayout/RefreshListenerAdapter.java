/*
 * Stand-in for the listener of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry serves;
 * written from the app's calls.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    /** The user pulled down to refresh. */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** The list reached its end: load more. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
