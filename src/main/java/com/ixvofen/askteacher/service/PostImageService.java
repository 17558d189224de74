/*
 * Bound service that uploads one image file as a multipart blob field and reports the server's
 * media id through a listener. A client binds, gets the instance via MyBinder.getService,
 * registers OnImageUploadSuccessListener, then calls postImage. Server rejections and network
 * failures only show a toast.
 */
package com.ixvofen.askteacher.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class PostImageService extends Service {
    private String imagePath = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every one hands back this same service instance.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public PostImageService getService() {
            return PostImageService.this;
        }
    }

    public interface OnImageUploadSuccessListener {
        void uploadSuccess(String mediaId);
    }

    /**
     * Set through setOnImageUploadSuccessListener; it must be in place before an upload succeeds,
     * since onSuccess calls it without a check.
     */
    private OnImageUploadSuccessListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service does no work; START_REDELIVER_INTENT only asks the system to
        // restart it with the last intent if it is killed.
        return START_REDELIVER_INTENT;
    }

    public void postImage(String imagePath) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();

        RequestParams params = new RequestParams();
        File file = new File(imagePath);
        try {
            // RequestParams throws FileNotFoundException here when the file is missing, so no
            // request is sent and the catch below shows a toast.
            params.put("blob", file);
            client.post("http://api.service.example/media/upload_image", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        String content = new String(bytes , "UTF-8");

                        MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                        // A true result carries the uploaded media id; otherwise the server's
                        // message is shown and the listener is not called.
                        if (messageEntity.getResult()) {
                            listener.uploadSuccess(messageEntity.getMedia_id());
                        } else {
                            ToastUtils.showShort(messageEntity.getMsg());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    ToastUtils.showShort("上传图片失败");
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastUtils.showShort("没有找到要上传的图片");
        }
    }

    public void setOnImageUploadSuccessListener(OnImageUploadSuccessListener listener) {
        this.listener = listener;
    }
}
