package com.ixvofen.askteacher.libs.view.errorview;

/**
 * Called when the retry button of an ErrorView is clicked.
 */
public interface RetryListener {
    void onRetry();
}
