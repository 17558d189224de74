/*
 * Logs a user in through a third-party account in three chained asynchronous steps. authorize gets
 * an auth uid from the chosen platform, getPlatformInfo fetches a nickname and avatar, and login
 * posts them to the server. Each step starts only from the previous step's success callback, and
 * any failure ends the chain with a toast. On a successful reply, onLoginSucceed replaces the
 * stored account, saves the platform name in shared preferences, binds the push alias and swaps in
 * the logged-in page.
 */
package com.ixvofen.askteacher.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.igexin.sdk.PushManager;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CarMasterLoadingDialog;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 未登录时的“我的”页面：用第三方账号（QQ、微信）登录
 */
public class MineUnloginFragment extends Fragment implements View.OnClickListener {

    private UMSocialService mController;
    private CarMasterLoadingDialog dialog;

    public static MineUnloginFragment newInstance() {
        return new MineUnloginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with the view and shared by the authorize and getPlatformInfo steps.
        mController = UMServiceFactory.getUMSocialService("com.umeng.login");
        // Built once per view; showDialog ignores it once the fragment has no activity.
        dialog = new CarMasterLoadingDialog(getActivity(), "登录中...", R.anim.loading_anim);
        View view = inflater.inflate(R.layout.fragment_mine_unlogin, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_mine_unlogin));
        view.findViewById(R.id.button_login_qq).setOnClickListener(this);
        view.findViewById(R.id.button_login_weixin).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other id falls through without action.
        switch (v.getId()) {
            case R.id.button_login_qq:
                authorize(SHARE_MEDIA.QQ);
                break;
            case R.id.button_login_weixin:
                authorize(SHARE_MEDIA.WEIXIN);
                break;
            default:
                break;
        }
    }

    /**
     * 第 1 步：第三方授权
     */
    private void authorize(final SHARE_MEDIA platform) {
        mController.doOauthVerify(getActivity(), platform, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA share_media) {
                // A missing or empty uid counts as a failed authorization, so getPlatformInfo
                // always receives a non-empty fallback id.
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                    getPlatformInfo(platform, value.getString("uid"));
                } else {
                    ToastUtils.showShort("授权失败");
                }
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {
                ToastUtils.showShort("授权失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                ToastUtils.showShort("授权取消");
            }
        });
    }

    /**
     * 第 2 步：取第三方账号的昵称和头像
     */
    private void getPlatformInfo(final SHARE_MEDIA platform, final String authUid) {
        mController.getPlatformInfo(getActivity(), platform, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                if (status == StatusCode.ST_CODE_SUCCESSED && info != null) {
                    // The uid from the info map wins over the auth uid. Missing keys fall back to
                    // the auth uid or to empty strings, so none of the four values is null.
                    String uid = info.get("uid") != null ? String.valueOf(info.get("uid")) : authUid;
                    String nickname = info.get("screen_name") != null ? String.valueOf(info.get("screen_name")) : "";
                    String avatar = info.get("profile_image_url") != null ? String.valueOf(info.get("profile_image_url")) : "";
                    login(platform, uid, nickname, avatar);
                } else {
                    ToastUtils.showShort("获取用户信息失败");
                }
            }
        });
    }

    /**
     * 第 3 步：用第三方账号登录服务器，保存账号后换成已登录的“我的”页面
     */
    private void login(final SHARE_MEDIA platform, String uid, String nickname, String avatar) {
        RequestParams params = new RequestParams();
        // name() sends the enum constant name, such as QQ or WEIXIN; onLoginSucceed saves the same
        // string.
        params.put("platform", platform.name());
        params.put("uid", uid);
        params.put("nickname", nickname);
        params.put("avatar", avatar);
        // The dialog covers only this request; the auth and info steps run without it.
        showDialog(true);
        AsyncHttpHeaderClient.newInstance().post("http://askedu.api.askteacher.example/account/login", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        // Dismissed before parsing, so neither a parse error nor a refusal from
                        // the server leaves it showing.
                        showDialog(false);
                        try {
                            String content = new String(bytes, "UTF-8");
                            AppLogger.i("登录 Content ：" + content);
                            // The reply is an envelope. result picks the branch, msg is shown on
                            // refusal, and data is parsed a second time into a UserEntity.
                            MessageEntity message = JSON.parseObject(content, MessageEntity.class);
                            if (message.getResult()) {
                                // Unread counts from the envelope update the red dots before the
                                // account switch.
                                RedPointUtils.updateRedPoint(message.getUnread());
                                onLoginSucceed(platform, JSON.parseObject(message.getData(), UserEntity.class));
                            } else {
                                ToastUtils.showShort(message.getMsg());
                            }
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported by Java, so this branch does not run in
                            // practice.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            // Malformed JSON in either parse ends here with a generic failure
                            // toast.
                            e.printStackTrace();
                            ToastUtils.showShort("登录失败");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        // HTTP errors and network failures both end here, and the dialog is
                        // dismissed first.
                        showDialog(false);
                        ToastUtils.showShort("登录失败，请检查网络");
                    }
                });
    }

    private void onLoginSucceed(SHARE_MEDIA platform, UserEntity user) {
        // Application context, so the steps below do not need the fragment to still be attached.
        Context context = CarMasterApplication.getContext();
        // 只保留一个登录账号
        AccountDBTask.removeAccount();
        // Runs after the removal, so the table ends up holding only this user.
        AccountDBTask.addOrUpdateAccount(user);
        CarMasterApplication.updateAccount();
        // MineFragment 退出时按这个名字找回 SHARE_MEDIA
        SharedPreferenceHelper.setEditor(context, "third_part", platform.name());
        // The server token is used as the push alias. A null or empty token skips binding rather
        // than binding an empty alias.
        String alias = user.getToken();
        if (alias != null && alias.length() > 0) {
            // 个推绑定别名
            PushManager.getInstance().bindAlias(context, alias);
        }
        ToastUtils.showShort("登录成功");
        // Last step, taken only after the account and the platform name are stored.
        MineFragmentRoot.updateFragment(MineFragment.newInstance());
    }

    private void showDialog(boolean show) {
        // Callbacks can arrive after the fragment has left its activity; in that case showing or
        // dismissing is skipped.
        if (dialog == null || getActivity() == null) {
            return;
        }
        if (show) {
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }
}
