package com.ixvofen.askteacher.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * ActionBarActivity whose content sits in a SwipeBackLayout: swiping from the left edge closes it.
 */
public class SwipeBackActionBarActivity extends ActionBarActivity {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so subclasses can add listeners in their onCreate.
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The content view is set by now: move it into the swipe layout.
        mSwipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
