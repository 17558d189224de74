/*
 * Sends a single account field to the server's user-update endpoint and, on success, copies the
 * same value into the app's current account, saves that account to the local database and
 * refreshes the application's copy. Each public method puts its field in the request and passes
 * post a listener that knows how to set that field locally. Only updateExpertInfo checks the
 * network first and shows messages.
 */
package com.ixvofen.askteacher.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;

/**
 * 更新服务器上的账号信息；成功后同时保存到本地账号
 */
public class AccountHttpUtils {

    private static final String URL_USER_UPDATE = "http://askedu.api.askteacher.example/user/update";

    /**
     * 更新关注的问题分类（分类 id，逗号分隔）。The user chose them, so the reply's message is shown.
     */
    public static void updateExpertInfo(Context context, final String followCategory) {
        // When no network is available, a toast is shown and nothing is sent.
        if (!NetWorkHelper.isNetAvailable(context)) {
            ToastUtils.showShort(R.string.message_network_not_available);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("follow_category", followCategory);
        post(params, true, new OnUpdatedListener() {
            @Override
            public void onUpdated(UserEntity account) {
                // The value is written locally only after the server reports success, so a failed
                // update leaves the local account unchanged.
                account.setFollow_category(followCategory);
            }
        });
    }

    /**
     * 更新用户所在城市（城市编码），e.g. after the location is found; no message is shown.
     */
    public static void updateUserCity(final String cityCode) {
        RequestParams params = new RequestParams();
        params.put("city", cityCode);
        post(params, false, new OnUpdatedListener() {
            @Override
            public void onUpdated(UserEntity account) {
                account.setCity(cityCode);
            }
        });
    }

    private interface OnUpdatedListener {
        void onUpdated(UserEntity account);
    }

    /**
     * showMessage decides whether a toast is shown. listener applies the sent value to the local
     * account.
     */
    private static void post(RequestParams params, final boolean showMessage, final OnUpdatedListener listener) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        client.post(URL_USER_UPDATE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // Decodes the reply as UTF-8 before logging and parsing it. A reply that is
                    // not valid JSON is caught below and changes nothing.
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("user update : " + content);
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    if (messageEntity == null) {
                        return;
                    }
                    // The local copy is updated only when there is a logged-in account. Saving it
                    // comes after the listener so that the new value is stored.
                    if (messageEntity.getResult()) {
                        UserEntity account = CarMasterApplication.getAccount();
                        if (account != null) {
                            listener.onUpdated(account);
                            AccountDBTask.addOrUpdateAccount(account);
                            CarMasterApplication.updateAccount();
                        }
                    }
                    if (showMessage) {
                        // The server's message is shown whether the result is true or false.
                        ToastUtils.showShort(messageEntity.getMsg());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (showMessage) {
                    // Covers network errors and non-success HTTP status codes.
                    ToastUtils.showShort("更新失败，请重试");
                }
            }
        });
    }
}
