/*
 * Loading dialog built entirely in code: a white rounded box holding a spinning dashed ring and a
 * message. The constructor lays out the views and loads the animation once. show starts the
 * animation after the dialog appears, and dismiss stops it before the dialog goes away, so the
 * ring turns only while the dialog is visible.
 */
package com.ixvofen.askteacher.libs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载中对话框：一个转动的图标和一行文字。animRes is a tween animation (e.g. a rotate) turning a dashed ring.
 */
public class CarMasterLoadingDialog extends Dialog {

    private final ImageView loadingImage;
    private final Animation animation;

    public CarMasterLoadingDialog(Context context, String message, int animRes) {
        super(context);
        // Has to come before setContentView, or a title bar would sit above the box.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close it. Back can still cancel it, since setCancelable is left
        // at its default.
        setCanceledOnTouchOutside(false);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: 20dp at density 2.0 is 40px.
        int padding = (int) (20 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        root.setBackgroundDrawable(background);

        loadingImage = new ImageView(context);
        // A 36dp square, for example 108px at density 3.0.
        int size = (int) (36 * density);
        root.addView(loadingImage, new LinearLayout.LayoutParams(size, size));

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(padding, 0, 0, 0);
        root.addView(messageView);

        animation = AnimationUtils.loadAnimation(context, animRes);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        // Dashed outline with a 3dp stroke, 8dp dashes and 4dp gaps, in a fixed colour.
        ring.setStroke((int) (3 * density), Color.rgb(0x00, 0x96, 0x88), 8 * density, 4 * density);
        loadingImage.setImageDrawable(ring);
        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // The transparent window background lets only the rounded box show, not the default
            // dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void show() {
        super.show();
        // Started on every show, because dismiss clears it.
        loadingImage.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        // Cleared before super.dismiss, so a later show starts the ring from the beginning.
        loadingImage.clearAnimation();
        super.dismiss();
    }
}
