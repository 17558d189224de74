/*
 * Replacement for the ActionBar-PullToRefresh library (not served): a small working pull-to-refresh
 * written from this app's callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point that wires a {@link PullToRefreshLayout}:
 * {@code ActionBarPullToRefresh.from(activity).options(..).allChildrenArePullable().listener(..).setup(layout)}.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private Options mOptions = Options.create().build();
        private OnRefreshListener mListener;

        SetupWizard() {
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /**
         * Every content child of the layout may be pulled (the only mode this replacement has).
         */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mOptions, mListener);
        }
    }
}
