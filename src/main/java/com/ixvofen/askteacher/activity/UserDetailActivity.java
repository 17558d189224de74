/*
 * Shows one user's profile from the UserEntity in the "user" intent extra: avatar, company,
 * nickname, city, a grid of skill categories, and a list of the user's answered questions fetched
 * from the server. onCreate runs the setup in a fixed order because each step depends on the one
 * before it: the image options and toolbar come first, then view lookup, then data binding, since
 * initData writes into the views initView finds and uses the options initImageLoader builds.
 * Tapping a skill opens QuestionTypeActivity for that category. Tapping a question opens
 * QuestionDetailActivity, using the questionList that the network callback fills.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.FocusCategoryGridAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.QuestionListJSONEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.libs.view.GridViewForScrollView;
import com.ixvofen.askteacher.libs.view.ListViewForScrollView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.GDCityUtils;
import com.ixvofen.askteacher.utils.NetWorkHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * UserDetailActivity 的主要功能 ：
 * 用户主页
 */
public class UserDetailActivity extends BaseActivity {

    /**
     * Read from the "user" parcelable extra in initData; the profile fields, the skill grid clicks
     * and the answer request all read from it.
     */
    private UserEntity carMaster;

    private LinearLayout ll_progress;

    private RelativeLayout rl_grid;

    private TextView tv_no_answer;

    private ListViewForScrollView listView;

    /**
     * Stays null until a successful answer response arrives, which is why the row click handler
     * checks it before indexing. Its order matches the descriptions given to the list adapter, so
     * a row position picks the same question.
     */
    private List<QuestionEntity> questionList;

    private GridViewForScrollView gridView;

    private ImageLoader imageLoader;
    /**
     * The default avatar drawable is shown while loading, for an empty URI and on failure. Images
     * are cached in memory and on disk.
     */
    private DisplayImageOptions options;

    private CircleImageView avatar;

    private TextView tv_good_at;

    private TextView company;
    private TextView nickName;
    private TextView city;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        // The order matters: initData needs the views found by initView and the options built by
        // initImageLoader.
        initImageLoader();
        initToolBar();
        initView();
        initData();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();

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

    private void initToolBar() {

        //生成ToolBar工具条
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        //设置ToolBar的标题
        toolbar.setTitle(getString(R.string.title_activity_user_detail));
        // Registering the toolbar as the action bar routes taps on its navigation icon to
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        //ToolBar设置返回图标
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

    }


    private void initData() {

        carMaster = getIntent().getParcelableExtra("user");
        // The avatar URL is the media show_image path plus the user's avatar id and a "/300"
        // suffix. A failed load falls back to the default avatar through options.
        imageLoader.displayImage("http://service.example/media/show_image/" + carMaster.getAvatar() + "/300", avatar, options);

        // An empty title shows a placeholder saying no company name was filled in.
        company.setText(carMaster.getTitle().equals("")?"未填写公司名称":carMaster.getTitle());
        nickName.setText(carMaster.getNickname());
        // The city field holds a code, which GDCityUtils turns into a city name.
        city.setText(GDCityUtils.getCityNameByCode(getApplicationContext(),carMaster.getCity()));

        // 如果该用户有擅长问题的话 显示 擅长问题
        if (carMaster.getSkill() != null && carMaster.getSkill().length() > 0) {

            // Passing true makes the adapter read each comma-separated entry as a category id and
            // show that category's name.
            FocusCategoryGridAdapter gridAdapter = new FocusCategoryGridAdapter(getApplicationContext(),carMaster.getSkill(),true);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Splits the skill string the same way the adapter does, so the tapped
                    // position picks the entry shown in that cell; for "3,7", position 1 gives
                    // "7".
                    String[] skillArray = carMaster.getSkill().split(",");
                    String skillId = skillArray[position];
                    try {
                        // Each entry is parsed as a category id of the application's category map,
                        // so "3" opens category 3. An entry that is not a number, or not a known id,
                        // opens nothing.
                        String skillName = CarMasterApplication.getInstance().getNest().get(Integer.parseInt(skillId)).getName();
                        Intent intent = new Intent(getApplicationContext(), QuestionTypeActivity.class);
                        intent.putExtra("title", skillName);
                        // The category id string itself, not the grid position, is sent as the
                        // "position" extra.
                        intent.putExtra("position", skillId);
                        startActivity(intent);
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // 否则 不显示 擅长问题
            tv_good_at.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            // Hides the whole skill section, label and container included, when the user has no
            // skills.
            rl_grid.setVisibility(View.GONE);
        }

        // Answers are requested last, after the profile fields are filled.
        initListView();


    }

    private void initListView() {

        // Without a network the request is skipped and no response handler runs. The progress view
        // therefore stays visible and the list gets no click listener.
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(getResources().getString(R.string.message_network_not_available));
        } else {
            AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
            RequestParams params = new RequestParams();
            // The user id is sent as a string, with a limit of five answers.
            params.put("user_id", "" + carMaster.getId());
            params.put("limit", "5"); // 取 5 条


            client.post("http://service.example/answer/user", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                    // Hidden before parsing so the progress view also goes away when parsing
                    // fails.
                    ll_progress.setVisibility(View.GONE);

                    try {


                        // Every Java platform must support UTF-8, so the
                        // UnsupportedEncodingException catch is present only because the String
                        // constructor declares it.
                        String json = new String(responseBody, "UTF-8");

                        // A JSONException from malformed text and the null entity of an empty body
                        // are both caught below.
                        QuestionListJSONEntity entity = JSON.parseObject(json, QuestionListJSONEntity.class);
                        //更新红点
                        RedPointUtils.updateRedPoint(entity.getUnread());


                        //问题描述列表
                        ArrayList<String> descriptions = new ArrayList<String>();

                        // The red point is updated before this check, so it changes even when
                        // result is false; a false result only logs and leaves the list as it was.
                        if (entity.getResult()) {
                            //在data中添加数据
                            questionList = entity.getData();

                            //获取问题描述
                            for (QuestionEntity question : questionList) {
                                descriptions.add(question.getDescription());
                            }

                            // An empty data list shows the no-answer text. The adapter is still
                            // set, with no rows.
                            if(descriptions == null || descriptions.size() == 0){
                                tv_no_answer.setVisibility(View.VISIBLE);
                            }

                            // Each row shows only the question's description.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.item_base_text,descriptions);
                            listView.setAdapter(adapter);

                        } else {
                            AppLogger.i("JSON 解析失败...");
                        }


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }


                }

                // A failure shows a refresh-failure toast and hides the progress view;
                // questionList keeps its previous value.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytesResponse, Throwable throwable) {

                    //showToast失败提醒
                    ToastUtils.showShort(getString(R.string.message_refresh_failure));
                    ll_progress.setVisibility(View.GONE);

                }
            });

            // The listener is set as soon as the request is sent, so a tap can arrive before the
            // response; the null check covers that case.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (questionList != null) {

                        Intent intent = new Intent(getApplicationContext(), QuestionDetailActivity.class);
                        AppLogger.i("question id : " + questionList.get(position).getId());
                        intent.putExtra("questionId", questionList.get(position).getId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }
            });
        }

    }

    private void initView(){

        city = (TextView) findViewById(R.id.city);
        company = (TextView) findViewById(R.id.company);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
        tv_no_answer = (TextView) findViewById(R.id.tv_no_answer);
        nickName = (TextView) findViewById(R.id.nick_name);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        rl_grid = (RelativeLayout) findViewById(R.id.rl_grid);
        tv_good_at = (TextView) findViewById(R.id.tv_good_at);
        listView = (ListViewForScrollView) findViewById(R.id.list_view);
        gridView = (GridViewForScrollView) findViewById(R.id.grid_view);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            // The back arrow closes this activity through the application's finishActivity helper.
            // The super call below still runs afterwards.
            CarMasterApplication.finishActivity(this);

        }
        return super.onOptionsItemSelected(item);
    }
}
