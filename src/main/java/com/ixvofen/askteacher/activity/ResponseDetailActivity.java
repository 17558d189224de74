package com.ixvofen.askteacher.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.ReplyChatListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.ChatEntity;
import com.ixvofen.askteacher.entity.ChatJsonEntry;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.fragment.ConvertUriToCachePathAsyncTaskFragment;
import com.ixvofen.askteacher.libs.view.MaterialDialog;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.libs.view.errorview.RetryListener;
import com.ixvofen.askteacher.service.PostImageService;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.NetWorkHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.ixvofen.askteacher.utils.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 回答详情：一个回答下的对话。
 * Extras: int "answer_id", int "question_id".
 * A text is sent as it is; a picture is uploaded through PostImageService and sent as
 * {@code <media id="…" width="…" height="…">}.
 */
public class ResponseDetailActivity extends BaseActivity implements OnRefreshListener,
        View.OnClickListener,
        ConvertUriToCachePathAsyncTaskFragment.OnCacheSuccessListener,
        PostImageService.OnImageUploadSuccessListener {

    private static final String DETAIL_URL = "http://askedu.api.askteacher.example/answer/detail";
    private static final String REPLY_URL = "http://askedu.api.askteacher.example/answer/reply";

    private static final int CAMERA_SHOOT = 1;
    private static final int PIC_RESULT_KK = 2;
    private static final int PIC_RESULT = 3;

    private int answerId;
    private int questionId;

    /** The adapter keeps these two: they are refilled, never replaced. */
    private final List<ChatEntity> chatList = new ArrayList<ChatEntity>();
    private final Map<Integer, UserEntity> userMap = new HashMap<Integer, UserEntity>();

    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView listView;
    private ReplyChatListAdapter adapter;
    private ErrorView errorView;
    private EditText et_content;

    private Uri imageFileUri = null;
    /** Size of the picture being uploaded. */
    private int imageWidth;
    private int imageHeight;

    private PostImageService postImageService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof PostImageService.MyBinder) {
                postImageService = ((PostImageService.MyBinder) service).getService();
                postImageService.setOnImageUploadSuccessListener(ResponseDetailActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            postImageService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response_detail);
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);
        answerId = getIntent().getIntExtra("answer_id", 0);
        questionId = getIntent().getIntExtra("question_id", 0);
        AppLogger.i("answer id : " + answerId + "   question id : " + questionId);
        initToolbar();
        initView();
        bindService(new Intent(this, PostImageService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        loadChat();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageFileUri != null) {
            outState.putString("image_file_uri", imageFileUri.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String uri = savedInstanceState.getString("image_file_uri");
        if (uri != null) {
            imageFileUri = Uri.parse(uri);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        postImageService = null;
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_response_detail));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void initView() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(this).options(Options.create().scrollDistance(0.5f).build()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
        SmoothProgressBar spb = (SmoothProgressBar) mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_progress);
        spb.setSmoothProgressDrawableColor(getResources().getColor(R.color.actionbar_color));

        errorView = (ErrorView) findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                errorView.setVisibility(View.GONE);
                mPullToRefreshLayout.setRefreshing(true);
                loadChat();
            }
        });

        listView = (ListView) findViewById(R.id.listview);
        adapter = new ReplyChatListAdapter(this, chatList, userMap);
        listView.setAdapter(adapter);

        et_content = (EditText) findViewById(R.id.et_content);
        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_image).setOnClickListener(this);

        mPullToRefreshLayout.setRefreshing(true);
    }

    private void loadChat() {
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(R.string.message_network_not_available);
            mPullToRefreshLayout.setRefreshComplete();
            showErrorView();
            return;
        }
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("answer_id", "" + answerId);
        client.post(DETAIL_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String json = new String(bytes, "UTF-8");
                    AppLogger.i("回答详情：" + json);
                    ChatJsonEntry chatJsonEntry = JSON.parseObject(json, ChatJsonEntry.class);
                    if (chatJsonEntry != null) {
                        userMap.clear();
                        if (chatJsonEntry.getUsers() != null) {
                            userMap.putAll(chatJsonEntry.getUsers());
                        }
                        chatList.clear();
                        if (chatJsonEntry.getMsgs() != null) {
                            chatList.addAll(chatJsonEntry.getMsgs());
                        }
                        adapter.notifyDataSetChanged();
                        scrollToLast();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.showShort(getString(R.string.message_refresh_failure));
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
            }
        });
    }

    /**
     * The error view shows while there is no message to show.
     */
    private void showErrorView() {
        if (chatList.isEmpty()) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setErrorTitle("没找到内容");
            errorView.setErrorSubtitle("网络异常，请重试");
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private void scrollToLast() {
        if (adapter.getCount() > 0) {
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_send:
                String content = et_content.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShort(getString(R.string.message_answer_cant_none));
                } else {
                    sendMessage(content, true);
                }
                break;
            case R.id.button_image:
                showImageSelectDialog();
                break;
        }
    }

    /**
     * Posts one message of the conversation and appends it to the list when the server takes it.
     */
    private void sendMessage(final String content, final boolean fromInput) {
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(R.string.message_network_not_available);
            return;
        }
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("answer_id", "" + answerId);
        params.put("content", content);
        client.post(REPLY_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String json = new String(bytes, "UTF-8");
                    AppLogger.i("回复：" + json);
                    MessageEntity messageEntity = JSON.parseObject(json, MessageEntity.class);
                    if (messageEntity.getResult()) {
                        appendMessage(messageEntity.getData(), content);
                        if (fromInput) {
                            et_content.setText("");
                        }
                    } else {
                        ToastUtils.showShort(messageEntity.getMsg());
                    }
                    RedPointUtils.updateRedPoint(messageEntity.getUnread());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ToastUtils.showShort("发送失败，请重试");
            }
        });
    }

    /**
     * Appends the message the server sent back, or, without one, the sent content as the account's.
     */
    private void appendMessage(String data, String content) {
        ChatEntity chatEntity = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                chatEntity = JSON.parseObject(data, ChatEntity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UserEntity account = CarMasterApplication.getAccount();
        if (chatEntity == null || chatEntity.getContent() == null) {
            chatEntity = new ChatEntity();
            chatEntity.setAnswer_id(answerId);
            chatEntity.setContent(content);
            if (account != null) {
                chatEntity.setUser_id(account.getId());
            }
        }
        // The adapter finds avatars in the users map.
        if (account != null && chatEntity.getUser_id() == account.getId() && !userMap.containsKey(account.getId())) {
            userMap.put(account.getId(), account);
        }
        chatList.add(chatEntity);
        adapter.notifyDataSetChanged();
        scrollToLast();
        showErrorView();
    }

    private void showImageSelectDialog() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1);
        arrayAdapter.add("拍照");
        arrayAdapter.add("相册");
        final ListView lv = new ListView(this);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (8 * scale + 0.5f);
        lv.setPadding(0, dpAsPixels, 0, dpAsPixels);
        lv.setDividerHeight(0);
        lv.setAdapter(arrayAdapter);
        final MaterialDialog alert = new MaterialDialog(this).setTitle("选择图片").setContentView(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        imageFileUri = Utility.takePicture(ResponseDetailActivity.this, CAMERA_SHOOT);
                        break;
                    case 1:
                        Utility.pickPicture(ResponseDetailActivity.this, PIC_RESULT, PIC_RESULT_KK);
                        break;
                    default:
                        break;
                }
                alert.dismiss();
            }
        });
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_SHOOT:
                    createTmpUploadFileFromUri();
                    break;
                case PIC_RESULT:
                case PIC_RESULT_KK:
                    if (data != null && data.getData() != null) {
                        imageFileUri = data.getData();
                        createTmpUploadFileFromUri();
                    }
                    break;
            }
        }
    }

    private void createTmpUploadFileFromUri() {
        if (imageFileUri == null) {
            return;
        }
        ConvertUriToCachePathAsyncTaskFragment fragment = ConvertUriToCachePathAsyncTaskFragment.newInstance(imageFileUri);
        fragment.setOnCacheSuccessListener(this);
        getSupportFragmentManager().beginTransaction().add(fragment, "").commitAllowingStateLoss();
    }

    /**
     * The picture is in the cache folder: read its size, then upload it.
     */
    @Override
    public void onCacheSucceed(String filePath) {
        AppLogger.i("图片路径：" + filePath);
        String path = filePath.replace("file://", "");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            ToastUtils.showShort("无法读取这张图片");
            return;
        }
        imageWidth = bounds.outWidth;
        imageHeight = bounds.outHeight;
        if (postImageService == null) {
            ToastUtils.showShort("上传图片失败");
            return;
        }
        ToastUtils.showShort("正在上传图片…");
        postImageService.postImage(path);
    }

    @Override
    public void uploadSuccess(String mediaId) {
        sendMessage("<media id=\"" + mediaId + "\" width=\"" + imageWidth + "\" height=\"" + imageHeight + "\">", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CarMasterApplication.finishActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        loadChat();
    }
}
