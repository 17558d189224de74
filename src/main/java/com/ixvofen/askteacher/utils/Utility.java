package com.ixvofen.askteacher.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;

/**
 * 常用工具
 */
public class Utility {

    public static int dip2px(int dipValue) {
        float density = CarMasterApplication.getContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * True when some activity can answer the intent (e.g. a camera app for ACTION_IMAGE_CAPTURE).
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Android 4.4 (KitKat) or later: the picker uses ACTION_OPEN_DOCUMENT.
     */
    public static boolean isKK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Opens the camera with a new album entry as its output and returns that entry; null (with a
     * message) when no entry could be made.
     */
    public static Uri takePicture(Activity activity, int requestCode) {
        Uri imageFileUri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        if (imageFileUri == null) {
            ToastUtils.showShort(R.string.message_cannot_insert_album);
            return null;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
        if (isIntentSafe(activity, takePictureIntent)) {
            activity.startActivityForResult(takePictureIntent, requestCode);
        } else {
            ToastUtils.showShort(R.string.message_dont_have_camera_app);
        }
        return imageFileUri;
    }

    /**
     * Opens the album: the document picker from KitKat on (requestCodeKK), else the gallery.
     */
    public static void pickPicture(Activity activity, int requestCode, int requestCodeKK) {
        if (isKK()) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(intent, requestCodeKK);
        } else {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
        }
    }
}
