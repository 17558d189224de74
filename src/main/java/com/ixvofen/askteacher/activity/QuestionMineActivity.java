/*
 * Lists the signed-in user's own questions: the list stored in the local cache shows first, then a
 * first page of 12 from the server replaces both the list and the cache. Scrolling to the bottom
 * while idle fetches pages of 20 that are appended, skipping ids already shown. A footer appears
 * once more than 10 items are listed; its tag records whether a tap should retry a failed page.
 * questionList is shared with the adapter, while isLoadAll and isLoadingMore gate paging. Tapping
 * a row opens QuestionDetailActivity with the question id and a category title.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.QuestionMineListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.UserQuestionDBTask;
import com.ixvofen.askteacher.database.questionListBean.UserQuestionListCacheEntity;
import com.ixvofen.askteacher.database.table.UserQuestionTable;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.QuestionListJSONEntity;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.libs.view.errorview.RetryListener;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 我的问题：先显示缓存，再从服务器刷新。
 */
public class QuestionMineActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        OnRefreshListener {

    /**
     * Takes user_id, limit and start as string parameters and answers with a
     * QuestionListJSONEntity.
     */
    private static final String URL_QUESTION_USER = "http://askedu.api.askteacher.example/question/user";
    /**
     * Footer tag values stored by updateFooterMessage; onItemClick retries only for
     * FOOTER_CAN_CLICK.
     */
    private static final int FOOTER_CANOT_CLICK = 0X00;
    private static final int FOOTER_CAN_CLICK = 0X01;

    private ListView listView;
    private View footerView;
    private TextView footer_message;
    private CircularProgressBar footer_cpb;
    private ErrorView errorView;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * The adapter holds this list by reference, so it is only ever cleared and refilled.
     */
    private final List<QuestionEntity> questionList = new ArrayList<QuestionEntity>();
    private QuestionMineListAdapter adapter;
    /**
     * Set when a page adds nothing new, and cleared by each successful refresh.
     */
    private boolean isLoadAll = false;
    /**
     * Keeps one load-more request in flight at a time; cleared in both callbacks before anything
     * else.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Footer and views come before initListView, because showing the cached list there may
        // already attach the footer; refresh needs the pull layout and the error view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_mine);
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);

        initToolbar();
        initFooterView();
        initView();
        initListView();
        refresh();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_question_mine));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    private void initFooterView() {
        // Inflated with no parent; it is attached only by showList.
        footerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_listview_footer, null);
        footer_cpb = (CircularProgressBar) footerView.findViewById(R.id.cpb);
        footer_message = (TextView) footerView.findViewById(R.id.tv_message);
    }

    private void initView() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(this).options(Options.create().scrollDistance(0.5f).build()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
        SmoothProgressBar spb = (SmoothProgressBar) mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_progress);
        spb.setSmoothProgressDrawableColor(getResources().getColor(R.color.actionbar_color));

        errorView = (ErrorView) findViewById(R.id.error_view);
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                // Unlike the detail screen, the error view is not hidden here; refresh decides it
                // from the item count.
                mPullToRefreshLayout.setRefreshing(true);
                refresh();
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.listview);
        adapter = new QuestionMineListAdapter(this, questionList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 停止滚动且到达底部时加载更多
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() == (view.getCount() - 1)
                        && !isLoadAll && questionList.size() > 0) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // 先显示缓存
        UserQuestionListCacheEntity cacheEntity = UserQuestionDBTask.getQuestionListCacheByType(UserQuestionTable.TYPE_REQUEST);
        // No cache, or unreadable cached JSON, just leaves the list empty until the server
        // answers.
        if (cacheEntity != null) {
            try {
                List<QuestionEntity> cacheList = JSON.parseArray(cacheEntity.getJson_string(), QuestionEntity.class);
                if (cacheList != null) {
                    showList(cacheList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showList(List<QuestionEntity> list) {
        questionList.clear();
        questionList.addAll(list);
        adapter.notifyDataSetChanged();
        // Added at most once, and only past 10 items; for example, 12 items attach it and 10 do
        // not.
        if (questionList.size() > 10 && listView.getFooterViewsCount() < 1) {
            listView.addFooterView(footerView);
        }
    }

    private void updateFooterMessage(int tag, boolean isCPBVisible, String message) {
        // The tag is how onItemClick later tells whether a tap should retry.
        footerView.setTag(tag);
        footer_cpb.setVisibility(isCPBVisible ? View.VISIBLE : View.GONE);
        footer_message.setText(message);
    }

    /**
     * Loads the first page from the server; the reply replaces the list and the cache.
     */
    private void refresh() {
        UserEntity account = CarMasterApplication.getAccount();
        // Signed out: no request is made, and the error view appears only if the cache showed
        // nothing.
        if (account == null) {
            mPullToRefreshLayout.setRefreshComplete();
            showErrorView();
            return;
        }
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(getResources().getString(R.string.message_network_not_available));
            mPullToRefreshLayout.setRefreshComplete();
            showErrorView();
            return;
        }
        // Needed when called from onCreate, where no pull gesture started the bar.
        mPullToRefreshLayout.setRefreshing(true);

        AsyncHttpClient httpClient = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("user_id", "" + account.getId());
        params.put("limit", "12");
        params.put("start", "0");
        httpClient.post(URL_QUESTION_USER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String listStr = new String(bytes, "UTF-8");
                    AppLogger.i("我的问题：" + listStr);
                    QuestionListJSONEntity entity = JSON.parseObject(listStr, QuestionListJSONEntity.class);
                    // Unread counts are applied before the result flag, as on the detail screen.
                    RedPointUtils.updateRedPoint(entity.getUnread());
                    if (entity.getResult()) {
                        List<QuestionEntity> data = entity.getData();
                        if (data == null) {
                            // A null page counts as empty, so the list and the cache are both
                            // cleared and the error view then shows.
                            data = new ArrayList<QuestionEntity>();
                        }
                        isLoadAll = false;
                        // The cache is written before the list is shown; only this first page is
                        // stored, and pages from loadMore are never cached.
                        updateCache(data);
                        showList(data);
                        // Resets the footer to a non-clickable spinner, so a failure message left
                        // from paging goes away.
                        updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                    } else {
                        AppLogger.i("JSON 解析失败...");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after any outcome of a success reply, including parse errors, so the error
                // view reflects whatever the list now holds.
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
                ToastUtils.showShort(getString(R.string.message_refresh_failure));
            }
        });
    }

    /**
     * Asks for the page after the loaded items; the start sent is size - 1 as the other lists do,
     * and questions already shown are skipped.
     */
    private void loadMore() {
        UserEntity account = CarMasterApplication.getAccount();
        if (account == null || isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        AsyncHttpClient httpClient = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("user_id", "" + account.getId());
        params.put("limit", "20");
        // With 12 items loaded, start is "11", so the last item may come back and is then dropped
        // by the id check.
        params.put("start", "" + (questionList.size() - 1));
        httpClient.post(URL_QUESTION_USER, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Cleared before parsing, so a parse error cannot block later loads.
                isLoadingMore = false;
                try {
                    String listStr = new String(bytes, "UTF-8");
                    AppLogger.i("加载更多：" + listStr);
                    QuestionListJSONEntity entity = JSON.parseObject(listStr, QuestionListJSONEntity.class);
                    RedPointUtils.updateRedPoint(entity.getUnread());
                    if (entity.getResult()) {
                        int added = 0;
                        if (entity.getData() != null) {
                            Set<Integer> shownIds = new HashSet<Integer>();
                            for (QuestionEntity question : questionList) {
                                shownIds.add(question.getId());
                            }
                            for (QuestionEntity question : entity.getData()) {
                                // Set.add returns false for an id already present, which also
                                // drops repeats within the same page.
                                if (shownIds.add(question.getId())) {
                                    questionList.add(question);
                                    added++;
                                }
                            }
                        }
                        // Treats a page with nothing new as the end, whether it was empty or all
                        // repeats.
                        if (added == 0) {
                            isLoadAll = true;
                            updateFooterMessage(FOOTER_CANOT_CLICK, false, getString(R.string.message_footer_no_more_content));
                        }
                        // Also runs when nothing was added, since the footer text may have
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                isLoadingMore = false;
                // Marks the footer clickable, so a tap on it retries through onItemClick.
                updateFooterMessage(FOOTER_CAN_CLICK, false, getString(R.string.message_footer_load_failure));
            }
        });
    }

    /**
     * if the question list is empty, we should show errorView.
     */
    private void showErrorView() {
        // Counts rows through the adapter, which shares questionList.
        if (adapter.getCount() <= 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setErrorTitle("没找到内容");
            errorView.setErrorSubtitle("您还没有提问或网络异常");
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private void updateCache(List<QuestionEntity> list) {
        UserQuestionListCacheEntity cacheEntity = new UserQuestionListCacheEntity();
        // Same type that initListView reads back, so the next launch shows this list first.
        cacheEntity.setType(UserQuestionTable.TYPE_REQUEST);
        // Written as a whole list; a newer refresh replaces it.
        cacheEntity.setJson_string(JSON.toJSONString(list));
        UserQuestionDBTask.addOrUpdateUserQuestionList(cacheEntity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CarMasterApplication.finishActivity(QuestionMineActivity.this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header views, so positions map straight to indexes and any position past
        // the last item is the footer.
        if (position >= questionList.size()) {
            // 点击 footer 重新加载
            if (Integer.valueOf(FOOTER_CAN_CLICK).equals(footerView.getTag())) {
                // Switching the footer to non-clickable before loading stops a second tap from
                // sending another request.
                updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                loadMore();
            }
            return;
        }
        QuestionEntity question = questionList.get(position);
        Intent intent = new Intent(QuestionMineActivity.this, QuestionDetailActivity.class);
        // The keys match what QuestionDetailActivity reads.
        intent.putExtra("questionId", question.getId());
        intent.putExtra("category_name", getCategoryName(question));
        startActivity(intent);
    }

    /**
     * The category's name from the application's category map, or the question's tag when the
     * category is unknown.
     */
    private String getCategoryName(QuestionEntity question) {
        // The question's category id is looked up in the application's map; a missing entry falls
        // back to the tag.
        QuestionType type = CarMasterApplication.getInstance().getFlat().get(question.getCategory_id());
        if (type != null) {
            return type.getName();
        }
        // For example, the tag "a,b" gives "a b"; a null tag gives "", which makes the detail
        // screen use its default title.
        return question.getTag() == null ? "" : question.getTag().replace(",", " ");
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull gesture runs the same first-page load, which resets paging.
        refresh();
    }
}
