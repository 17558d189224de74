/*
 * Snapshot of a thumbnail's bounds on screen and its image's intrinsic size, built by
 * buildFromImageView and passed between screens as a Parcelable. The rect is written as a nested
 * Parcelable and the two sizes as ints, then read back in the same order.
 */
package com.ixvofen.askteacher.libs;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * 缩略图的位置：ImageView 在屏幕上的区域和其中图片的原始大小，用于打开大图时的动画
 */
public class AnimationRect implements Parcelable {

    // ImageView 在屏幕上的区域
    public Rect imageViewEntireRect;
    // 图片（Drawable）的大小，没有图片时为 0
    public int drawableWidth;
    public int drawableHeight;

    public AnimationRect() {
    }

    /**
     * Records where the view is on screen now; null for a null view.
     */
    public static AnimationRect buildFromImageView(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        AnimationRect rect = new AnimationRect();
        int[] location = new int[2];
        // Screen coordinates include the status bar and window offsets, unlike getLeft and getTop,
        // which are relative to the parent.
        imageView.getLocationOnScreen(location);
        // Right and bottom are left and top plus the current size. For example, a 200x100 view at
        // (30, 400) gives Rect(30, 400, 230, 500). Before layout the size is 0, so the rect is
        // empty.
        rect.imageViewEntireRect = new Rect(location[0], location[1],
                location[0] + imageView.getWidth(), location[1] + imageView.getHeight());
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // getIntrinsicWidth returns -1 for drawables with no intrinsic size, such as a plain
            // colour. Clamping turns that into 0, the same value used when there is no drawable.
            rect.drawableWidth = Math.max(drawable.getIntrinsicWidth(), 0);
            rect.drawableHeight = Math.max(drawable.getIntrinsicHeight(), 0);
        }
        return rect;
    }

    /**
     * Reads in write order: rect, width, height. A null rect comes back as null.
     */
    protected AnimationRect(Parcel in) {
        imageViewEntireRect = in.readParcelable(Rect.class.getClassLoader());
        drawableWidth = in.readInt();
        drawableHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(imageViewEntireRect, flags);
        dest.writeInt(drawableWidth);
        dest.writeInt(drawableHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnimationRect> CREATOR = new Creator<AnimationRect>() {
        @Override
        public AnimationRect createFromParcel(Parcel in) {
            return new AnimationRect(in);
        }

        @Override
        public AnimationRect[] newArray(int size) {
            return new AnimationRect[size];
        }
    };
}
