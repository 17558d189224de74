/*
 * Shows the signed-in user's answered questions in a pull-to-refresh list, or the questions they
 * follow when the launching Intent has a "focus" extra; that extra is checked at each step so the
 * title, endpoint, adapter and cache type stay in step. initListView first fills the adapter from
 * a database cache row, then posts for a first page of 12 and, on success, replaces both the list
 * and the cache. More pages of 20 are appended by loadMore, which is started by scrolling to the
 * bottom or by tapping a clickable footer. The footer's tag and isLoadAll are the shared state
 * that decide whether another load may start, and a pull-to-refresh reruns initListView from
 * scratch.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.ResponseMineListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.UserQuestionDBTask;
import com.ixvofen.askteacher.database.questionListBean.UserQuestionListCacheEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.QuestionListJSONEntity;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.NetWorkHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import org.apache.http.Header;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 我的回复。
 */
public class ResponseMineActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        OnRefreshListener {

    /**
     * Footer tag meaning a tap on the footer does nothing; it is set while a page is loading or
     * once everything is loaded.
     */
    private static final int FOOTER_CANOT_CLICK = 0X00;

    /**
     * Footer tag meaning a tap retries loading; it is set only after a failure, and onItemClick
     * compares it as a boxed Integer because setTag stores an Object.
     */
    private static final int FOOTER_CAN_CLICK = 0X01;
    private ListView listView;
    private View footerView;
    /**
     * Replaced whole by the cached list or the first page, and appended to by loadMore;
     * onItemClick indexes it by list position, so its order must match the adapter's rows.
     */
    private List<QuestionEntity> questionList;
    private ResponseMineListAdapter adapter;
    private ErrorView errorView;
    /**
     * Set true when a further page comes back empty, which stops scroll loading; each successful
     * first-page load resets it so a refresh turns loading back on.
     */
    private boolean isLoadAll = false;
    private TextView footer_message;
    private CircularProgressBar footer_cpb;
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);
        // initView and initFooterView must run before initListView, which uses
        // mPullToRefreshLayout and may attach footerView.
        initView();
        initFooterView();
        initToolbar();
        initListView();
        // Ends the refresh indicator on any swipe-back state change, so the progress header is not
        // left showing while the screen is dragged away.
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {

            }

            @Override
            public void onScrollOverThreshold() {

            }
        });
    }

    private void initFooterView() {
        // Inflated without a parent because it is only attached through addFooterView, once the
        // list holds more than 10 items.
        footerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_listview_footer, null);
        footer_cpb = (CircularProgressBar) footerView.findViewById(R.id.cpb);
        footer_message = (TextView) footerView.findViewById(R.id.tv_message);
    }

    private void initView() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // Every child view can start a pull, and the pull ends in this activity's
        // onRefreshStarted.
        ActionBarPullToRefresh.from(this).options(Options.create().scrollDistance(0.5f).build()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
        SmoothProgressBar spb = (SmoothProgressBar) mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_progress);
        spb.setSmoothProgressDrawableColor(getResources().getColor(R.color.actionbar_color));
        RelativeLayout root_view = (RelativeLayout) findViewById(R.id.root_view);
        root_view.setBackgroundColor(getResources().getColor(R.color.main_background));
        // The reply button is hidden on this screen.
        findViewById(R.id.button_reply).setVisibility(View.GONE);
        errorView = (ErrorView) findViewById(R.id.error_view);
        // Starts the indicator before initListView sends the first request; the success, failure
        // and offline paths each call setRefreshComplete to stop it.
        mPullToRefreshLayout.setRefreshing(true);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // With the "focus" extra the title is a fixed followed-questions string; otherwise it
        // comes from a resource.
        if (getIntent().hasExtra("focus")) {
            toolbar.setTitle("关注的问题");
        } else {
            toolbar.setTitle(getString(R.string.title_response_mine));
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    /**
     * The tag is what onItemClick reads to decide whether a footer tap loads more; the spinner
     * shows only while a load is expected.
     */
    private void updateFooterMessage(int tag, boolean isCPBVisible, String message) {
        footerView.setTag(tag);
        if (isCPBVisible) {
            footer_cpb.setVisibility(View.VISIBLE);
        } else {
            footer_cpb.setVisibility(View.GONE);
        }
        footer_message.setText(message);
    }

    /**
     * The id is sent as "start", and callers pass questionList.size() - 1, so with 12 items the
     * request asks for 20 rows from start 11. An empty page marks the end, while a non-empty page
     * is appended; these pages are never written to the cache.
     */
    private void loadMore(int id) {
        AsyncHttpClient httpClient = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("user_id", "" + CarMasterApplication.getAccount().getId());
        params.put("limit", "20");
        params.put("start", "" + id);
        String url = "http://api.example/answer/user";
        if (getIntent().hasExtra("focus")) {
            url = "http://api.example/question/list_follow";
        }
        httpClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String hotQuestionListStr = new String(bytes, "UTF-8");
                    AppLogger.i("加载更多：" + hotQuestionListStr);
                    QuestionListJSONEntity questionListJSONEntity = JSON.parseObject(hotQuestionListStr, QuestionListJSONEntity.class);
                    // A false result goes to the same onFailure as a network error, which makes
                    // the footer tappable so the user can retry.
                    if (questionListJSONEntity.getResult()) {
                        if (questionListJSONEntity.getData() == null || questionListJSONEntity.getData().size() == 0) {
                            updateFooterMessage(FOOTER_CANOT_CLICK, false, getString(R.string.message_footer_no_more_content));
                            isLoadAll = true;
                        } else {
                            questionList.addAll(questionListJSONEntity.getData());
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        AppLogger.i("JSON 解析失败...");
                        onFailure(i, headers, bytes, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    onFailure(i, headers, bytes, e);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                updateFooterMessage(FOOTER_CAN_CLICK, false, getString(R.string.message_footer_load_failure));
            }
        });
    }

    private void initListView() {
        // Runs at creation and again on every pull-to-refresh, so the adapter is rebuilt each time
        // while listView and any footer already attached stay in place.
        UserQuestionListCacheEntity userQuestionListCacheEntity = null;
        if (getIntent().hasExtra("focus")) {
            // The two branches differ only in the fourth adapter argument and in the cache type
            // read: "follow" or "response".
            adapter = new ResponseMineListAdapter(ResponseMineActivity.this, questionList, true, false, false, null);
            userQuestionListCacheEntity = UserQuestionDBTask.getQuestionListCacheByType("follow");
        } else {
            adapter = new ResponseMineListAdapter(ResponseMineActivity.this, questionList, true, true, false, null);
            userQuestionListCacheEntity = UserQuestionDBTask.getQuestionListCacheByType("response");
        }
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);

        if (userQuestionListCacheEntity != null) {
            // Cached rows are shown before the network answers, so the screen has content offline;
            // the footer count check stops the footer from being added twice across refreshes.
            questionList = JSON.parseArray(userQuestionListCacheEntity.getJson_string(), QuestionEntity.class);
            adapter.updateAdapter(questionList);
            if (questionList != null && questionList.size() > 10) {
                if (listView.getFooterViewsCount() < 1) {
                    listView.addFooterView(footerView);
                }
            }
        }
        listView.setOnItemClickListener(this);
        // When offline, no request is sent and no scroll listener is installed, so only the cached
        // list is shown and it cannot grow by scrolling.
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(getResources().getString(R.string.message_network_not_available));
            mPullToRefreshLayout.setRefreshComplete();
        } else {
            AsyncHttpClient httpClient = AsyncHttpHeaderClient.newInstance();
            RequestParams params = new RequestParams();
            params.put("user_id", "" + CarMasterApplication.getAccount().getId());
            // The first page asks for 12 rows and has no "start", while loadMore asks for 20.
            params.put("limit", "12");
            String url = "http://api.example/answer/user";
            if (getIntent().hasExtra("focus")) {
                url = "http://api.example/question/list_follow";
            }
            httpClient.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Cleared before parsing so a refresh lets the list load past a previous end.
                    isLoadAll = false;
                    try {
                        String listStr = new String(bytes, "UTF-8");
                        AppLogger.i("最近的问题：" + listStr);
                        QuestionListJSONEntity questionListJSONEntity = JSON.parseObject(listStr, QuestionListJSONEntity.class);
                        // Unread counts reach the red-point helper even when result is false.
                        RedPointUtils.updateRedPoint(questionListJSONEntity.getUnread());
                        if (questionListJSONEntity.getResult()) {
                            questionList = questionListJSONEntity.getData();
                            UnreadEntity unreadEntity = CarMasterApplication.getUnreadEntity();
                            List<Integer> myAnswerList = unreadEntity.getMy_answer();
                            // The fresh first page overwrites the cache row for this type, so the
                            // next launch starts from it.
                            updateCache(questionList);
                            adapter.updateAdapter(questionList);
                            adapter.updateUnreadList(myAnswerList);
                            if (questionList != null && questionList.size() > 10) {
                                if (listView.getFooterViewsCount() < 1) {
                                    listView.addFooterView(footerView);
                                }
                            }
                            // Leaves the footer showing its loading text with a spinner but not
                            // tappable, because further pages here come from scrolling.
                            updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                        } else {
                            AppLogger.i("JSON 解析失败...");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Runs after every outcome of onSuccess, parse errors included, so the
                    // indicator always stops and the empty view matches the adapter.
                    showErrorView();
                    mPullToRefreshLayout.setRefreshComplete();
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showErrorView();
                    mPullToRefreshLayout.setRefreshComplete();
                    ToastUtils.showShort(getString(R.string.message_refresh_failure));
                    updateFooterMessage(FOOTER_CAN_CLICK, false, getString(R.string.message_footer_load_failure));
                }
            });
            // When scrolling stops with the last row in view, the next page is fetched unless
            // isLoadAll is set. getCount includes the footer, so with 12 items and a footer the
            // trigger is position 12, which calls loadMore(11).
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    //在此处捕获滚动停止状态
                    switch (scrollState) {
                        //空闲状态
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            //判断滚动到底部
                            if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                                if (!isLoadAll) {
                                    loadMore(questionList.size() - 1);
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * if the question list is empty, we should show errorView.
     */
    private void showErrorView() {
        // Checked against the adapter rather than questionList, so cached rows already shown keep
        // the empty view hidden after a failed request.
        if (adapter != null && adapter.getCount() <= 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setErrorTitle("没找到内容");
            errorView.setErrorSubtitle("您还没有提问或网络异常");
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the whole list as one JSON string under its type; addOrUpdate keeps one row per type,
     * holding the latest first page.
     */
    private void updateCache(List<QuestionEntity> questionList) {
        UserQuestionListCacheEntity userQuestionListCacheEntity = new UserQuestionListCacheEntity();
        String questionJsonListStr = JSON.toJSONString(questionList);
        if (getIntent().hasExtra("focus")) {
            userQuestionListCacheEntity.setType("follow");
        } else {
            userQuestionListCacheEntity.setType("response");
        }
        userQuestionListCacheEntity.setJson_string(questionJsonListStr);
        UserQuestionDBTask.addOrUpdateUserQuestionList(userQuestionListCacheEntity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The application helper closes the screen, and the event still goes on to the
                // superclass.
                CarMasterApplication.finishActivity(ResponseMineActivity.this);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the list size belong to the footer, which follows the items; with
        // 12 items, position 12 is the footer.
        if (questionList != null) {
            if (position >= questionList.size()) {
                if (Integer.valueOf(FOOTER_CAN_CLICK).equals(footerView.getTag())) {
                    // The tag is switched to not-clickable before the request, so a second tap
                    // during the load does not start another one.
                    updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                    loadMore(questionList.size() - 1);
                }
            } else {
                Intent intent = new Intent(ResponseMineActivity.this, QuestionDetailActivity.class);
                AppLogger.i("question id : " + questionList.get(position).getId());
                intent.putExtra("questionId", questionList.get(position).getId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A refresh rereads the cache, builds a new adapter, sends a new first-page request and
        // replaces the scroll listener.
        initListView();
    }
}
