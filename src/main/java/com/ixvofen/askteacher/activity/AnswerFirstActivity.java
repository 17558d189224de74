/*
 * Shows a question in a collapsible header above an edit box, posts the user's answer to the
 * server and hands the created answer back to the caller. onCreate reads the question id, asker
 * and question from intent extras before building the toolbar and views, because initView reads
 * both entities. isHeaderVisible records whether the header is shown. Toolbar taps toggle it, the
 * first tap into the edit box hides it, and it is kept in the saved state. The answer menu action
 * checks the text and the network and posts question_id and content. On a true result it returns
 * the parsed AnswerEntity with ANSWER_SUCCESS and finishes.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.AnswerEntity;
import com.ixvofen.askteacher.entity.MessageEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.libs.view.TimeTextView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;
import com.ixvofen.askteacher.utils.NetWorkHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ThemeUtility;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.ixvofen.askteacher.utils.Utility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class AnswerFirstActivity extends BaseActivity {
    /**
     * Result code passed to setResult after a successful post; the caller compares against it to
     * pick up the "answer_entity" extra.
     */
    public static final int ANSWER_SUCCESS = 38;
    private String question_id;
    private UserEntity userEntity;
    private QuestionEntity questionEntity;
    private EditText et_content;
    private RelativeLayout header;
    /**
     * Both animation helpers flip this as soon as their animations start, not when they end.
     */
    private boolean isHeaderVisible = true;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_first);

        initImageLoader();
        initData();
        initToolbar();
        initView();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("question_id",question_id);
        outState.putBoolean("is_header_visible",isHeaderVisible);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            question_id = savedInstanceState.getString("question_id");
            isHeaderVisible = savedInstanceState.getBoolean("is_header_visible");
        }
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Loading, empty URI and failure all show the default avatar drawable, and images are
        // cached in memory and on disk so reopening the page reuses them.
        options = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.avatar).
                showImageForEmptyUri(R.drawable.avatar).
                showImageOnFail(R.drawable.avatar).
                resetViewBeforeLoading(false).
                cacheInMemory(true).
                cacheOnDisk(true).
                displayer(new SimpleBitmapDisplayer()).
                build();
    }

    private void initData() {
        // initView needs questionEntity to be present, while a null userEntity is handled there
        // with a toast; the header defaults to visible when the extra is absent.
        question_id = getIntent().getStringExtra("question_id");
        userEntity = getIntent().getParcelableExtra("user_entity");
        questionEntity = getIntent().getParcelableExtra("question_entity");
        isHeaderVisible = getIntent().getBooleanExtra("is_header_visible",true);
    }

    private void initView() {
        et_content =  (EditText) findViewById(R.id.et_content);
        et_content.setHint(getString(R.string.hint_answer_question));
        et_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击隐藏头部
                if(isHeaderVisible&&header!=null){
                    dismissHeaderView();

                    //显示点击屏幕显示头部提示两次后就不显示了
                    int hintCount = SharedPreferenceHelper.getSharedPreferences(AnswerFirstActivity.this,"is_first_in_answer_page",0);
                    if(hintCount<=1){
                        ToastUtils.showShort(getString(R.string.message_click_toolbar_to_show));
                        SharedPreferenceHelper.setEditor(AnswerFirstActivity.this,"is_first_in_answer_page",hintCount+1);
                    }

                }
            }
        });
        header = (RelativeLayout) findViewById(R.id.header);
        CircleImageView avatar = (CircleImageView) findViewById(R.id.avatar);
        TextView question = (TextView) findViewById(R.id.question);
        TextView tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        TextView state = (TextView) findViewById(R.id.state);
        TimeTextView edittime = (TimeTextView) findViewById(R.id.edittime);

        // A best_answer of 0 shows the unresolved label; any other value shows the resolved one.
        question.setText(questionEntity.getDescription());
        if(questionEntity.getBest_answer() == 0 ){
            state.setText("待解决");
        }else {
            state.setText("已解决");
        }
        edittime.setTime(questionEntity.getDateadd());

        if(null != userEntity){
            tv_nickname.setText(userEntity.getNickname());
            // The avatar URL is built from the user's avatar id and a fixed size of 300, with the
            // options above supplying the placeholder.
            imageLoader.displayImage("http://service-host.example/media/show_image/" + userEntity.getAvatar() + "/" + 300,avatar,options);
        }else {
            ToastUtils.showShort(getString(R.string.message_load_user_info_failure));
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(header!=null){
                    // The theme's action-bar height, with a 48dp value as the fallback argument,
                    // is used only as the starting offset when the header slides back in.
                    int actionBarHeight = ThemeUtility.getDimensionPixelSize(AnswerFirstActivity.this,android.R.attr.actionBarSize, Utility.dip2px(48));
                    if(isHeaderVisible){
                        dismissHeaderView();
                    }else {
                        showHeaderView(actionBarHeight);
                    }
                }
            }
        });
        toolbar.setTitle(getString(R.string.title_answer_question));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void showHeaderView(int actionBarHeight) {
        // Both animators use fixed start values, so they assume the header is hidden. The header
        // slides from one action-bar height above its slot to 0 while the edit box moves from 0
        // down to the header's height, both over 320 ms.
        ObjectAnimator.ofFloat(header,"y",-actionBarHeight,0).setDuration(320).start();
        ObjectAnimator.ofFloat(et_content,"y",0,header.getHeight()).setDuration(320).start();

        isHeaderVisible = true;
    }
    private void dismissHeaderView() {
        // The header moves up by its own height over 390 ms while the edit box rises from the
        // header's bottom to 0 over 320 ms, so the box reaches the top before the header is fully
        // gone.
        ObjectAnimator.ofFloat(header,"y",0,-header.getHeight()).setDuration(390).start();
        ObjectAnimator.ofFloat(et_content,"y",header.getHeight(),0).setDuration(320).start();

        isHeaderVisible = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answer_first, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Home finishes through the application helper, then falls through to the superclass call
        // at the end.
        if (id == android.R.id.home){
            CarMasterApplication.finishActivity(this);
        }
        if(id == R.id.action_answer){
            // Trimmed so that whitespace-only input counts as empty and is rejected before any
            // network check.
            String content = et_content.getText().toString().trim();
            if(TextUtils.isEmpty(content)){
                ToastUtils.showShort(getString(R.string.message_answer_cant_none));
            }else if(!NetWorkHelper.isNetAvailable(CarMasterApplication.getContext())){
                ToastUtils.showShort(R.string.message_network_not_available);
            }else {
                AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
                RequestParams params = new RequestParams();
                AppLogger.i("question_id : " + question_id);
                params.put("question_id",question_id);
                params.put("content",content);

                client.post("http://service-host.example/answer/add", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            // fastjson's JSONException is unchecked, so a malformed reply lands in
                            // the second catch and skips the rest of this block, including the red
                            // point update.
                            String json = new String(bytes, "UTF-8");
                            AppLogger.i("回答成功：" + json);
                            MessageEntity messageEntity = JSON.parseObject(json, MessageEntity.class);
                            ToastUtils.showShort(messageEntity.getMsg());

                            if(messageEntity.getResult()){
                                // data is itself a JSON string, so it is parsed a second time to
                                // get the entity returned under "answer_entity".
                                String data = messageEntity.getData();
                                AnswerEntity answerEntity = JSON.parseObject(data, AnswerEntity.class);

                                Intent intent = new Intent();
                                intent.putExtra("answer_entity",answerEntity);
                                setResult(ANSWER_SUCCESS,intent);
                                // finish() does not end this method, so the red point update below
                                // still runs after a success.
                                finish();
                            }

                            // The unread count from every parsed reply, accepted or not, refreshes
                            // the red point.
                            RedPointUtils.updateRedPoint(messageEntity.getUnread());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
            // The answer action is consumed in all three branches, so the superclass never sees
            // it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
