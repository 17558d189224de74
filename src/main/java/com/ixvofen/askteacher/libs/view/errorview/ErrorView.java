/*
 * Builds an error panel in code: an alert icon, a title, a subtitle and a retry button, stacked
 * vertically and centred. The setters change only the texts and colours. A click on the retry
 * button calls whichever RetryListener is set at that moment and does nothing when none is set.
 */
package com.ixvofen.askteacher.libs.view.errorview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 出错页：图片、标题、副标题和"重试"按钮（views built in code, usable from XML）
 */
public class ErrorView extends LinearLayout {

    private TextView errorTitle;
    private TextView errorSubtitle;
    private Button retryButton;

    private RetryListener retryListener;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are built here, so they already exist when the view is inflated from XML and
        // its setters are called.
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        ImageView errorImage = new ImageView(context);
        errorImage.setImageResource(android.R.drawable.ic_dialog_alert);
        addView(errorImage, new LayoutParams(dp(64), dp(64)));

        errorTitle = new TextView(context);
        errorTitle.setGravity(Gravity.CENTER);
        errorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        errorTitle.setTextColor(Color.DKGRAY);
        errorTitle.setText("出错了");
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(12);
        addView(errorTitle, titleParams);

        errorSubtitle = new TextView(context);
        errorSubtitle.setGravity(Gravity.CENTER);
        errorSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        errorSubtitle.setTextColor(Color.GRAY);
        errorSubtitle.setText("请检查网络后重试");
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(6);
        addView(errorSubtitle, subtitleParams);

        retryButton = new Button(context);
        retryButton.setText("重试");
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        addView(retryButton, buttonParams);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, 16dp at density 1.5
        // is 24px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the title that goes with an HTTP status code (callers pass 408).
     */
    public void setError(int httpCode) {
        // Only 408 gets its own wording. Any other code is appended to the generic title, for
        // example "出错了 (500)".
        errorTitle.setText(httpCode == 408 ? "请求超时" : "出错了 (" + httpCode + ")");
    }

    public void setErrorTitle(String title) {
        errorTitle.setText(title);
    }

    public void setErrorSubtitle(String subtitle) {
        errorSubtitle.setText(subtitle);
    }

    public void setErrorTitleColor(int color) {
        errorTitle.setTextColor(color);
    }

    public void setErrorSubtitleColor(int color) {
        errorSubtitle.setTextColor(color);
    }

    public void setOnRetryListener(RetryListener listener) {
        // A null listener makes the retry button do nothing.
        retryListener = listener;
    }
}
