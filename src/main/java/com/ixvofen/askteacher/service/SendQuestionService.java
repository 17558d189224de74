/*
 * Started service that submits a question in one or two requests. When an image path is given, it
 * uploads the image first and, on success, posts the question with the returned media id as
 * attachment; otherwise it posts the question with an empty attachment. Request data sits in
 * fields set by onStartCommand and read later by the async callbacks. A successful post deletes
 * the saved draft and opens the user's question list, while a network failure reopens the input
 * screen for the same category; those paths end with stopSelf.
 */
package com.ixvofen.askteacher.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.activity.QuestionMineActivity;
import com.ixvofen.askteacher.activity.TroubleInputActivity;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.DraftDBManager;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class SendQuestionService extends Service {
    /**
     * 0 means the question did not come from a saved draft, so no draft row is removed on success.
     */
    private int draft_id;
    private String description;
    private String imagePath;
    private String category;

    public SendQuestionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start overwrites these fields, so callbacks of an earlier, still pending request
        // read the values of the latest one.
        draft_id = intent.getIntExtra("draft_id", 0);

        description = intent.getStringExtra("description");
        imagePath = intent.getStringExtra("image_path");
        category = intent.getStringExtra("category");

        // A missing or empty path skips the upload step entirely.
        if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
            postImage(imagePath);
        } else {
            postQuestion("");
        }

        // If the process is killed before stopSelf, the system restarts the service with this
        // intent and the whole send runs again.
        return START_REDELIVER_INTENT;
    }

    private void postQuestion(String imageCode) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();

        RequestParams params = new RequestParams();
        // The description doubles as the title; tag is always empty, and attachment is the media
        // id or an empty string.
        params.put("title", description);
        params.put("description", description);
        params.put("category", category);
        params.put("tag", "");
        params.put("attachment", imageCode);

        client.post("http://api.service.example/question/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("问问题 content : " + content);
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    if (messageEntity.getResult()) {
                        AppLogger.i("draft_id : " + draft_id);
                        // 删除草稿数据
                        if (draft_id != 0) {
                            DraftDBManager.getInstance().remove(draft_id + "");
                        }
                        // 跳转到我的问题
                        Intent intent = new Intent(CarMasterApplication.getContext(), QuestionMineActivity.class);
                        // NEW_TASK is needed because the activity is started from a service
                        // context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    // Shown for both outcomes, so the user sees the server's message whether the
                    // question was accepted or rejected.
                    ToastUtils.showShort(messageEntity.getMsg());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException | NullPointerException e) {
                    ToastUtils.showShort("发送失败，请重试");
                    e.printStackTrace();
                }
                // 已发送：结束服务，系统不会再投递这次的 Intent
                stopSelf();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The input screen is reopened with the category so the user can send again; no
                // draft id is passed back.
                Intent intent = new Intent(getApplication(), TroubleInputActivity.class);
                intent.putExtra("question_type", category);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                ToastUtils.showShort("发送失败，请重试");
                stopSelf();
            }
        });
    }

    private void postImage(String imagePath) {
        AppLogger.i("post image run ");
        AsyncHttpClient postImageClient = AsyncHttpHeaderClient.newInstance();

        RequestParams params = new RequestParams();
        try {
            AppLogger.i("after replace imagePath : " + imagePath.replace("file://", ""));

            File imageFile = new File(imagePath.replace("file://", ""));

            if (imageFile != null) {
                AppLogger.i("imageFile not null");

            } else {
                AppLogger.i("imageFile is null");
            }
            // A missing file makes this throw FileNotFoundException, which skips the request and
            // goes to the toast below.
            params.put("blob", imageFile);

            AppLogger.i("上传图片参数：" + params.toString());

            postImageClient.post("http://api.service.example/media/upload_image", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        String content = new String(bytes, "UTF-8");
                        AppLogger.i("post image content : " + content);
                        MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                        if (messageEntity.getResult()) {

                            // Chains into the question post with the uploaded media id; the
                            // service is then stopped in that request's callbacks.
                            postQuestion(messageEntity.getMedia_id());
                        } else {
                            // On a rejected upload the question is not posted.
                            ToastUtils.showShort(messageEntity.getMsg());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException | NullPointerException e) {
                        ToastUtils.showShort("发送失败，请重试");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    try {
                        // no response body when the request never reached the server
                        String content = bytes != null ? new String(bytes, "UTF-8") : "";
                        AppLogger.i("post image content : " + content);

                        // Same recovery as a failed question post: back to the input screen for
                        // this category, then stop.
                        Intent intent = new Intent(getApplication(), TroubleInputActivity.class);
                        intent.putExtra("question_type", category);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        ToastUtils.showShort("发送失败，请重试");
                        stopSelf();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (FileNotFoundException e) {
            ToastUtils.showShort("发送失败，请重试");
            e.printStackTrace();
        }
    }

}
