package com.ixvofen.askteacher.listener;

/**
 * Called by MainActivity when the launch sync with the server has finished.
 */
public interface LaunchListener {
    void onLaunch();
}
