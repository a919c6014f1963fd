/*
 * Replacement for TwinklingRefreshLayout's RefreshListenerAdapter (the library is not served by any
 * registry), written from the app's calls: the listener a TwinklingRefreshLayout calls when a
 * refresh or a load-more starts. Both do nothing unless overridden.
 */
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
