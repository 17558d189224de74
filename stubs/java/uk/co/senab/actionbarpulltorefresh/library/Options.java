/*
 * Replacement for the ActionBar-PullToRefresh library (not served): a small working pull-to-refresh
 * written from this app's callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Settings of a pull-to-refresh setup: how far (as a fraction of the layout's height) the user must
 * pull to start a refresh.
 */
public class Options {

    final float scrollDistance;

    private Options(float scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private float mScrollDistance = 0.5f;

        /**
         * @param distance fraction of the layout's height, e.g. 0.5f for half of it
         */
        public Builder scrollDistance(float distance) {
            mScrollDistance = distance;
            return this;
        }

        public Options build() {
            return new Options(mScrollDistance);
        }
    }
}
