/*
 * Headless fragment that copies the content behind a Uri into a new cache file on a background
 * thread and reports the file's path. newInstance stores the Uri in the arguments. onCreate starts
 * one CopyTask, and the task's onPostExecute hands the result back on the main thread to
 * onCopyFinished. onCopyFinished calls the listener on success or shows a toast on failure, then
 * removes the fragment. The listener must be set before the copy finishes, or the path is dropped.
 */
package com.ixvofen.askteacher.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 无界面的 Fragment：在后台把 Uri 指向的图片复制到缓存目录，完成后在主线程回调文件路径，然后移除自己
 */
public class ConvertUriToCachePathAsyncTaskFragment extends Fragment {

    private static final String ARG_URI = "uri";

    /**
     * Null means a successful copy is reported to no one.
     */
    private OnCacheSuccessListener onCacheSuccessListener;
    private CopyTask task;

    /**
     * Only success is reported here; a failure shows a toast instead.
     */
    public interface OnCacheSuccessListener {
        void onCacheSucceed(String filePath);
    }

    /**
     * The Uri goes into the arguments bundle, so it is still available to onCreate after the
     * fragment is re-created.
     */
    public static ConvertUriToCachePathAsyncTaskFragment newInstance(Uri uri) {
        ConvertUriToCachePathAsyncTaskFragment fragment = new ConvertUriToCachePathAsyncTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_URI, uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnCacheSuccessListener(OnCacheSuccessListener listener) {
        this.onCacheSuccessListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 旋转屏幕时保留，复制只做一次
        setRetainInstance(true);
        // Guards against starting a second copy if onCreate runs again on this same instance.
        if (task == null) {
            Uri uri = getArguments().getParcelable(ARG_URI);
            // Application context, so the copy does not depend on the activity that was current
            // when it started.
            task = new CopyTask(getActivity().getApplicationContext(), uri);
            task.execute();
        }
    }

    /**
     * Runs on the main thread. A null path stands for every kind of failure, from a null Uri to an
     * IO error.
     */
    private void onCopyFinished(String filePath) {
        if (filePath != null) {
            if (onCacheSuccessListener != null) {
                onCacheSuccessListener.onCacheSucceed(filePath);
            }
        } else {
            ToastUtils.showShort("读取图片失败");
        }
        // Skipped once the fragment is detached. commitAllowingStateLoss lets the removal go
        // through even after the activity has saved its state, where commit would throw.
        if (isAdded() && getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private class CopyTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final Uri uri;

        CopyTask(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (uri == null) {
                return null;
            }
            // Falls back to the internal cache when getExternalCacheDir returns null, for example
            // when external storage is unavailable.
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            // The timestamp gives each copy its own name, such as upload_123456.jpg. The .jpg
            // suffix is fixed whatever the source format is.
            File file = new File(dir, "upload_" + System.currentTimeMillis() + ".jpg");
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                // openInputStream may return null; this is treated as a failure, and no output
                // file has been created yet.
                if (in == null) {
                    return null;
                }
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the stream. Only the len bytes actually read are
                // written, so a short final buffer adds no padding.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                return file.getAbsolutePath();
            } catch (IOException e) {
                AppLogger.i("复制图片失败：" + e.getMessage());
                file.delete();
                return null;
            } finally {
                // Runs on every exit path, including the early null return inside the try.
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        @Override
        protected void onPostExecute(String filePath) {
            onCopyFinished(filePath);
        }
    }

    /**
     * Errors on close are swallowed, so they never change the path already returned.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
