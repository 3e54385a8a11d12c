/*
 * Stand-in for the listener of TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), which no registry serves;
 * written from the app's calls, under the names they use.
 */
package com.lcodecore.tkrefreshlayout;

public interface f {
    /** The user pulled down to refresh. */
    void a(TwinklingRefreshLayout refreshLayout);

    /** The list reached its end: load more. */
    void b(TwinklingRefreshLayout refreshLayout);
}
