/*
 * Shows the signed-in user's profile page: nickname, intro, avatar, unread-message dots, links to
 * the user's own questions and answers, logout, and avatar change. The avatar view, red-dot views,
 * image loader, options and loading dialog are static, so the static methods updateReadPoint and
 * updateAvatar act on whichever instance last ran onCreateView and must not be called before that.
 * An avatar change runs in steps: the picker dialog starts a camera or gallery request on the host
 * activity; that activity then calls updateAvatar(String), which uploads the file and then posts
 * the returned media id as the user's avatar. Logout posts to the server, clears local account
 * data and asks MineFragmentRoot to swap in MineUnloginFragment.
 */
package com.ixvofen.askteacher.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.PersonalInfoActivity;
import com.ixvofen.askteacher.activity.QuestionMineActivity;
import com.ixvofen.askteacher.activity.ResponseMineActivity;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.DraftDBManager;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CarMasterLoadingDialog;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.ixvofen.askteacher.utils.Utility;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    private TextView nickname, intro;
    /**
     * Static so the static update methods can reach the current views; each onCreateView rebinds
     * them to the newest inflated layout.
     */
    private static CircleImageView avatar;
    private static ImageView red_point_answer;
    private static ImageView red_point_question;
    private static ImageView red_point_follow;
    private LinearLayout ll_my_focus;
    private static ImageLoader imageLoader;
    private static DisplayImageOptions options;
    private static CarMasterLoadingDialog dialog;
    /**
     * Request codes for the camera, document-picker and gallery intents, which are started on the
     * host activity, so the results arrive in the activity's onActivityResult rather than this
     * fragment's.
     */
    public static final int CAMERA_SHOOT = 601;
    public static final int PIC_RESULT_KK = 602;
    public static final int PIC_RESULT = 603;
    /**
     * Last uri passed to updateAvatar(String); initUserInfo shows it before requesting the server
     * avatar.
     */
    private static String imageUri = "";
    /**
     * The MediaStore row the camera is asked to write into, set each time the camera option is
     * chosen and left null if the insert fails.
     */
    public static Uri imageFileUri = null;
    private String picPath = "";
    private static View view;

    private UMSocialService mController;

    public static MineFragment newInstance() {
        MineFragment fragment = new MineFragment();
        return fragment;
    }

    public MineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.i("onCreateView run");
        // Used only by logoutThirdPart to drop a third-party authorization.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Shared loading dialog, shown by postUserAvatar and dismissed by the upload or update
        // callbacks.
        dialog = new CarMasterLoadingDialog(getActivity(), "更新头像中...", R.anim.loading_anim);
        view = inflater.inflate(R.layout.fragment_mine, null);
        // The dot views must be bound before updateReadPoint runs, because it skips any dot whose
        // view is still null.
        initRedPoint(view);
        //根据未读消息显示头像下方的小红点
        updateReadPoint(0, 0);
        initToolBar(view);
        // Must run before initView, since initUserInfo uses imageLoader and options to show the
        // avatar.
        initImageLoader();
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.i("onActivityCreated run");
    }

    @Override
    public void onResume() {
        AppLogger.i("onResume run");
        super.onResume();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // The default avatar drawable stands in while loading, for an empty uri and on failure;
        // results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    private void initToolBar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_fragment_user));
    }

    /**
     * 根据未读信息更新小红点；参数未使用
     */
    public static void updateReadPoint(int questionVisible, int answerVisible) {

        //我的回答
        if (red_point_answer != null && CarMasterApplication.getUnreadEntity() != null) {
            // Dot shows only for a non-empty unread-answer list and hides for null or empty; the
            // outer check leaves the dot unchanged when the view is unbound or no unread entity
            // exists.
            if (CarMasterApplication.getUnreadEntity().getMy_answer() != null
                    && CarMasterApplication.getUnreadEntity().getMy_answer().size() > 0) {
                red_point_answer.setVisibility(View.VISIBLE);
            } else {
                red_point_answer.setVisibility(View.GONE);
            }
        }

        //我的问题
        if (red_point_question != null && CarMasterApplication.getUnreadEntity() != null) {
            // Same rule as the answer dot, using the unread-question list.
            if (CarMasterApplication.getUnreadEntity().getMy_question() != null
                    && CarMasterApplication.getUnreadEntity().getMy_question().size() > 0) {
                red_point_question.setVisibility(View.VISIBLE);
            } else {
                red_point_question.setVisibility(View.GONE);
            }
        }
        //关注
        if (red_point_follow != null && CarMasterApplication.getUnreadEntity() != null) {

            // Same rule again, using the unread-follow list.
            if (CarMasterApplication.getUnreadEntity().getMy_follow() != null
                    && CarMasterApplication.getUnreadEntity().getMy_follow().size() > 0) {
                red_point_follow.setVisibility(View.VISIBLE);
            } else {
                red_point_follow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static so it only touches the static dot fields; onCreateView calls it before
     * updateReadPoint.
     */
    private static void initRedPoint(View view) {
        red_point_answer = (ImageView) view.findViewById(R.id.red_point_answer);
        red_point_question = (ImageView) view.findViewById(R.id.red_point_question);
        red_point_follow = (ImageView) view.findViewById(R.id.red_point_follow);
    }


    /**
     * Binds the profile views, fills them from the current account and wires the navigation rows
     * and the logout button.
     */
    public void initView(View view) {
        nickname = (TextView) view.findViewById(R.id.nickname);
        intro = (TextView) view.findViewById(R.id.intro);
        ll_my_focus = (LinearLayout) view.findViewById(R.id.ll_my_focus);
        avatar = (CircleImageView) view.findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        red_point_answer = (ImageView) view.findViewById(R.id.red_point_answer);
        red_point_question = (ImageView) view.findViewById(R.id.red_point_question);
        red_point_follow = (ImageView) view.findViewById(R.id.red_point_follow);
        // Needs nickname, intro, avatar and ll_my_focus bound first, which the lines above do.
        initUserInfo();

        view.findViewById(R.id.rl_userinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.ll_my_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myQuestionIntent = new Intent(getActivity(), QuestionMineActivity.class);
                startActivity(myQuestionIntent);
            }
        });
        view.findViewById(R.id.ll_my_response).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myResponseIntent = new Intent(getActivity(), ResponseMineActivity.class);
                startActivity(myResponseIntent);
            }
        });
        // Logout asks for confirmation first; nothing is sent until the positive button is
        // pressed.
        view.findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MaterialDialog dialog = new MaterialDialog(getActivity());
                dialog.setTitle("退出账号");
                dialog.setMessage("你要退出当前账号吗？");
                dialog.setPositiveButton("退出", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the request, so the logout can't be sent twice
                        // from it.
                        dialog.dismiss();
                        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
                        // Logout request with no parameters; AsyncHttpHeaderClient supplies the
                        // client used for the call.
                        client.post("http://askedu.api.askteacher.example/account/logout", null, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                                try {
                                    String content = new String(bytes, "UTF-8");
                                    AppLogger.i("退出 Content ：" + content);
                                    // A JSONException here skips every step below, so local data
                                    // stays intact and the user is told to retry.
                                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);

                                    // Any parseable response counts as logged out; the message's
                                    // result flag is not read, only its text shown.
                                    logoutThirdPart();
                                    // 退出成功
                                    ToastUtils.showShort(messageEntity.getMsg());
                                    // The push alias is the account token, read while the account
                                    // is still held, before it is removed below.
                                    String alias = CarMasterApplication.getAccount().getToken();
                                    if(alias!=null&&alias.length()>0){
                                        //个推解除绑定
                                        PushManager.getInstance().unBindAlias(MineFragment.this.getActivity(), alias);
                                    }
                                    // 删除用户信息
                                    AccountDBTask.removeAccount();
                                    // Local drafts go with the account so the next user does not
                                    // inherit them.
                                    DraftDBManager.getInstance().remove();
                                    // Clearing the in-memory account last means the views above
                                    // could still read it; then the root swaps in the signed-out
                                    // page.
                                    CarMasterApplication.removeAccount();
                                    //刷新状态
                                    MineFragmentRoot.updateFragment(MineUnloginFragment.newInstance());

                                } catch (UnsupportedEncodingException e) {
                                    // On this exception nothing is cleared and no message is
                                    // shown.
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    ToastUtils.showShort("退出失败，请重试");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                // A network or HTTP failure leaves the account and local data
                                // unchanged.
                                ToastUtils.showShort("退出失败，请重试");
                            }
                        });

                    }
                });
                dialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Tapping outside closes the dialog the same way as the cancel button.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();


            }
        });
    }

    /**
     * Drops the stored third-party authorization, if the login used one; the result is only
     * logged.
     */
    private void logoutThirdPart() {
        String third_part = SharedPreferenceHelper.getSharedPreferences(CarMasterApplication.getContext(), "third_part", "");
        // An empty or missing "third_part" preference means a normal login, so nothing is sent.
        if (third_part != null && !TextUtils.isEmpty(third_part)) {
            SHARE_MEDIA share_media;
            // Matched against the enum names: a stored "WEIXIN" selects WEIXIN, while any
            // unmatched non-empty value such as "FOO" falls back to QQ.
            if (third_part.equals(SHARE_MEDIA.SINA.name())) {
                share_media = SHARE_MEDIA.SINA;
            } else if (third_part.equals(SHARE_MEDIA.WEIXIN.name())) {
                share_media = SHARE_MEDIA.WEIXIN;
            } else {
                share_media = SHARE_MEDIA.QQ;
            }

            mController.deleteOauth(CarMasterApplication.getContext(), share_media, new SocializeListeners.SocializeClientListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(int status, SocializeEntity socializeEntity) {
                    // Success and failure are only logged; the app logout above has already gone
                    // ahead either way.
                    if (status == StatusCode.ST_CODE_SUCCESSED) {
                        AppLogger.i("第三方退出成功");
                    } else {
                        AppLogger.i("第三方退出失败");

                    }
                }
            });
        }
    }

    /**
     * Only logs; the picker requests in this class are started on the activity, so their results
     * do not come here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.i("onActivityResult MineFragment");
    }


    /**
     * Does nothing when no account is held; otherwise fills name, intro, avatar and the
     * expert-only focus row.
     */
    public void initUserInfo() {
        UserEntity userEntity = CarMasterApplication.getAccount();
        if (userEntity != null) {
            nickname.setText(userEntity.getNickname());
            String intro_str = userEntity.getIntro();
            // An empty or null intro shows the default intro text instead.
            if (!TextUtils.isEmpty(intro_str)) {
                intro.setText(intro_str);
            } else {
                intro.setText(getString(R.string.default_intro));
            }
            // The uri set by the last updateAvatar call is shown first; the server avatar request
            // below runs right after it on the same view.
            if (!TextUtils.isEmpty(imageUri)) {
                imageLoader.displayImage(imageUri, avatar, options);
            }
            // The account's avatar id sits between the show-image path and a trailing 300 segment,
            // so id "abc" requests ".../show_image/abc/300".
            imageLoader.displayImage("http://askedu.api.askteacher.example/media/show_image/" + userEntity.getAvatar() + "/300", avatar, options);

            // Any non-zero is_expert shows the focus row; zero hides it.
            if (userEntity.getIs_expert() != 0) {
                ll_my_focus.setVisibility(View.VISIBLE);
            } else {
                ll_my_focus.setVisibility(View.GONE);
            }

            // The listener is set even when the row is hidden; it opens the responses screen with
            // the "focus" extra set to true.
            ll_my_focus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ResponseMineActivity.class);
                    intent.putExtra("focus", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows a two-item list in a dialog: position 0 starts the camera and position 1 the image
     * picker.
     */
    private void showImageSelectDialog() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        adapter.add("拍照");
        adapter.add("相册");
        ListView listView = new ListView(getActivity());
        float scale = getResources().getDisplayMetrics().density;
        // Converts 6dp to pixels, rounding to nearest: at density 2.0 this gives (int)(12.5) = 12
        // px, at 1.5 it gives 9 px.
        int dpAsPixels = (int) (6 * scale + 0.5f);
        listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        final MaterialDialog alert = new MaterialDialog(getActivity())
                .setTitle("选择图片")
                .setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: //拍照
                        // Inserts an empty image row first so the camera has a target uri to write
                        // the photo into.
                        imageFileUri = getActivity().getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        if (imageFileUri != null) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                            // Starts the camera only if some activity can handle the intent;
                            // otherwise a toast says no camera app exists.
                            if (Utility.isIntentSafe(getActivity(), cameraIntent)) {
                                getActivity().startActivityForResult(cameraIntent, CAMERA_SHOOT);
                            } else {
                                ToastUtils.showShort(R.string.message_dont_have_camera_app);
                            }
                        } else {
                            ToastUtils.showShort(R.string.message_cannot_insert_album);
                        }

                        break;
                    case 1:
                        ToastUtils.showShort("相册");
                        // When Utility.isKK() is true the document picker is used with
                        // PIC_RESULT_KK; otherwise the gallery pick action with PIC_RESULT, so the
                        // result handler can tell them apart.
                        if (Utility.isKK()) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            getActivity().startActivityForResult(intent, PIC_RESULT_KK);
                        } else {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            getActivity().startActivityForResult(pickIntent, PIC_RESULT);
                        }

                        break;
                    default:
                        alert.dismiss();
                }
                // The dialog closes after any choice, whether or not an intent was started.
                alert.dismiss();
            }
        });
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Only the avatar has this fragment as its listener; the other rows use their own listeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                showImageSelectDialog();
                break;
        }

    }

    /**
     * 更新图像的方法
     *
     * @param uri
     */
    public static void updateAvatar(String uri) {
        // Shows the new image at once, then starts the upload and records the uri for
        // initUserInfo; needs onCreateView to have run, or avatar and dialog are null.
        imageLoader.displayImage(uri, avatar, options);
        postUserAvatar(uri);
        imageUri = uri;
    }

    /**
     * Only changes what the view shows; nothing is uploaded or stored.
     */
    public static void updateAvatar(Bitmap bitmap) {
        avatar.setImageBitmap(bitmap);
    }

    /**
     * Uploads the image file, then on success hands the returned media id to updateUserAvatar; the
     * loading dialog stays up across both requests.
     */
    private static void postUserAvatar(String uri) {
        dialog.show();
        AppLogger.i("post image run ");
        AsyncHttpClient postImageClient = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        try {
            AppLogger.i("after replace imagePath : " + uri.replace("file://", ""));
            final File imageFile = new File(uri.replace("file://", ""));
            if (imageFile != null) {
                AppLogger.i("imageFile not null");
            } else {
                AppLogger.i("imageFile is null");
            }
            // Throws FileNotFoundException when the path doesn't name a readable file, which
            // closes the dialog below and sends nothing.
            params.put("blob", imageFile);
            postImageClient.post("http://askedu.api.askteacher.example/media/upload_image", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        String content = new String(bytes, "UTF-8");
                        AppLogger.i("post image content : " + content);
                        MessageEntity message = JSON.parseObject(content, MessageEntity.class);
                        // On a true result the dialog is left open for updateUserAvatar to close;
                        // on false it closes here and the server message is shown.
                        if (message.getResult()) {
                            //头像获取成功
                            //1、先在网络上更改用户头像
                            //2、服务器接受后再更新本地数据库和app 信息（updateUserAvatar）
                            updateUserAvatar(message.getMedia_id());
                            //删除已上传的文件
                            imageFile.delete();
                        } else {
                            dialog.dismiss();
                            ToastUtils.showShort(message.getMsg());
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        // A reply that isn't valid JSON closes the dialog without a message.
                        dialog.dismiss();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // An upload failure only closes the dialog; the avatar view keeps the new
                    // image.
                    dialog.dismiss();
                }
            });
        } catch (FileNotFoundException e) {
            dialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Sets the uploaded media id as the user's avatar on the server, and on success in the local
     * account and database.
     */
    private static void updateUserAvatar(String mediaId) {
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("avatar", mediaId);
        client.post("http://askedu.api.askteacher.example/user/update", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // Closed first, so the dialog goes away even if decoding or parsing below
                    // fails.
                    dialog.dismiss();
                    String content = new String(bytes, "UTF-8");
                    MessageEntity messageEntity = JSON.parseObject(content, MessageEntity.class);
                    // The local account and database change only after the server confirms; a
                    // false result leaves them as before.
                    if (messageEntity.getResult()) {
                        UserEntity userEntity = CarMasterApplication.getAccount();
                        userEntity.setAvatar(mediaId);
                        AccountDBTask.addOrUpdateAccount(userEntity);
                        CarMasterApplication.updateAccount();
                    }
                    // The server message is shown for both a true and a false result.
                    ToastUtils.showShort(messageEntity.getMsg());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network or HTTP failure leaves the server-side avatar and local data unchanged.
                dialog.dismiss();
                ToastUtils.showShort("更新头像失败");
            }
        });
    }

}
