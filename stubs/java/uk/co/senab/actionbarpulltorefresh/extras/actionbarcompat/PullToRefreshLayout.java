/*
 * Replacement for the ActionBar-PullToRefresh library's ActionBarCompat extra (not served): the
 * same working layout as the library one, under the package the app imports.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout used from XML; it extends the library's layout, so a view inflated as
 * this class can be cast to either type.
 */
public class PullToRefreshLayout extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
