/*
 * Shows an error layout and passes a tap on its ErrorView retry control to the OnRetryListener set
 * by the host. The ErrorView itself is passed along so the host can update it. A listener must be
 * set before the user can tap retry, because onRetry calls it directly.
 */
package com.ixvofen.askteacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.libs.view.errorview.RetryListener;

public class ErrorFragment extends Fragment {

    private OnRetryListener onRetryListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Declared final so the anonymous RetryListener below can capture it.
        final ErrorView mErrorView = (ErrorView) view.findViewById(R.id.error_view);
        mErrorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // Reads the field at tap time, so a listener set after the view was created still
                // gets the call.
                onRetryListener.onRetryClick(mErrorView);
            }
        });

    }

    public interface OnRetryListener {
        void onRetryClick(ErrorView errorView);
    }

    public OnRetryListener getOnRetryListener() {
        return onRetryListener;
    }

    /**
     * Replaces any earlier listener. Only the latest one receives retry taps.
     */
    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }
}
