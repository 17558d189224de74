/*
 * Replacement for the ActionBar-PullToRefresh library (not served): a small working pull-to-refresh
 * written from this app's callers.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user's pull gesture starts a refresh.
 */
public interface OnRefreshListener {

    /**
     * @param view the pullable child that was pulled
     */
    void onRefreshStarted(View view);
}
