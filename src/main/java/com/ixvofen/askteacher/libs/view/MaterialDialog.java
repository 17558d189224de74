/*
 * Builds a dialog entirely in code: a white rounded panel holding a title, a content area that
 * starts with a message view, and a row of two buttons. Every part starts hidden and becomes
 * visible only when its setter is called, so an unused title or an absent pair of buttons takes no
 * space. The setters return the same object so they can be chained before show(), which sizes the
 * window to 85% of the screen width.
 */
package com.ixvofen.askteacher.libs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Material 风格的对话框：标题、消息或自定义内容、取消/确定按钮（views built in code）。
 * The buttons do not close the dialog by themselves: their listeners call dismiss().
 */
public class MaterialDialog {

    private final Context context;
    /**
     * Every visible change is applied to this Dialog's views, and show and dismiss simply forward
     * to it.
     */
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout contentLayout;
    private final LinearLayout buttonLayout;
    private final Button negativeButton;
    private final Button positiveButton;

    public MaterialDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(4));
        // The rounded white panel is drawn by this background. The window's own background is made
        // transparent below so that the corners show.
        root.setBackgroundDrawable(background);
        root.setPadding(0, dp(20), 0, dp(8));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(24), 0, dp(24), dp(12));
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setPadding(dp(24), 0, dp(24), dp(12));
        messageView.setVisibility(View.GONE);
        contentLayout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(contentLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes the buttons to the right, and the negative button is added first so
        // it sits left of the positive one.
        buttonLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonLayout.setPadding(dp(8), 0, dp(8), 0);
        buttonLayout.setVisibility(View.GONE);
        negativeButton = newButton(Color.GRAY);
        // Each button stays hidden, and so does the whole row, until setButton gives it text.
        positiveButton = newButton(Color.rgb(0x00, 0x96, 0x88));
        buttonLayout.addView(negativeButton);
        buttonLayout.addView(positiveButton);
        root.addView(buttonLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private Button newButton(int textColor) {
        Button button = new Button(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setVisibility(View.GONE);
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, dp(4) at density
        // 2.625 gives 10.5 + 0.5 = 11.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public MaterialDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Puts view in the content area, in place of the message.
     */
    public MaterialDialog setContentView(View view) {
        // This removes every child, including the message view, so any earlier message and content
        // are replaced.
        contentLayout.removeAllViews();
        contentLayout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Same as setContentView: the view fills the content area.
     */
    public MaterialDialog setView(View view) {
        return setContentView(view);
    }

    public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
        return this;
    }

    private void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // Showing either button also shows the row, so a single button is enough to make the row
        // appear.
        buttonLayout.setVisibility(View.VISIBLE);
        // A null listener leaves the button clickable with no action.
        button.setOnClickListener(listener);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // The layout is set after show() so that it applies to the shown window. For example,
            // a 1080px-wide screen gives a 918px-wide dialog.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
