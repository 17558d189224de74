/*
 * Shows one category's questions in a paged list, filled from a local cache and from POST requests
 * to the given api. On attach, the cached list goes into the adapter, then a first-page request
 * starts; a good reply replaces the list, refreshes the adapter and rewrites the cache. The shared
 * questionList and canLoadMore fields drive paging: scrolling to the end, or tapping the footer
 * after a failure, asks for a page that starts at questionList.size() - 1 and appends it. A child
 * container switches between a loading fragment and an error fragment. Pull-to-refresh and retry
 * send the first-page request again without writing the cache.
 */
package com.ixvofen.askteacher.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.adapter.ResponseMineListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.database.QuestionTypeListCacheDBTask;
import com.ixvofen.askteacher.database.questionListBean.QuestionTypeListCacheEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.QuestionListJSONEntity;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 问题分类的Fragment
 */
public class QuestionTypeFragment extends Fragment implements AdapterView.OnItemClickListener, OnRefreshListener, ErrorFragment.OnRetryListener {

    /**
     * Passed to Integer.parseInt in loadCategoryCache and onItemClick, so it must be a decimal
     * integer string.
     */
    private String category_id;
    /**
     * URL that both the first-page requests and loadMore post to.
     */
    private String api;

    /**
     * Shown in R.id.child while nothing is loaded; both overlay fragments are created anew by
     * initFragments on each onCreateView.
     */
    private LoadingContextFragment loadingContextFragment;
    private ErrorFragment errorFragment;

    private ResponseMineListAdapter adapter;  // adapter
    private ListView listView;  // ListView
    /**
     * Replaced by the cache, the first page or a refresh, and appended to by loadMore; its size
     * gives the next start offset and, in onItemClick, the position where the footer begins.
     */
    private List<QuestionEntity> questionList;
    /**
     * Added to the ListView only when more than 8 items are loaded; its tag holds FOOTER_CAN_CLICK
     * or FOOTER_CANOT_CLICK.
     */
    private View footerView;
    private CircularProgressBar footer_cpb;
    private TextView footer_message;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Chooses "star" or "normal" as the second key of the cache entry.
     */
    private boolean isStar;

    /**
     * Footer tag values: onItemClick loads more only when the tag is FOOTER_CAN_CLICK, which
     * loadMore sets after a failed request.
     */
    private static final int FOOTER_CANOT_CLICK = 0;  // ListView FooterView 不能点击
    private static final int FOOTER_CAN_CLICK = 1; // ListView FooterView 可以点击

    /**
     * Set true when a list has more than 8 items or a later page returns data; set false for a
     * short list or an empty page.
     */
    private boolean canLoadMore = false;// 控制是否可以加载多

    /**
     * While true, initListView does not put the loading fragment over the error fragment; kept
     * across saved state.
     */
    private boolean isErrorViewShow = false;
    /**
     * Stays true until the first request finishes; while it is true, initPullToRefresh shows the
     * refresh indicator.
     */
    private boolean isFirstLoading = true;

    /**
     * Same as the three-argument overload with isStar false.
     */
    public static QuestionTypeFragment newInstance(String category_id, String api) {
        QuestionTypeFragment questionTypeItemFragment = new QuestionTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category_id", category_id);
        bundle.putBoolean("is_star", false);
        bundle.putString("api", api);
        questionTypeItemFragment.setArguments(bundle);
        return questionTypeItemFragment;
    }

    public static QuestionTypeFragment newInstance(String category_id, String api, boolean isStar) {
        QuestionTypeFragment questionTypeItemFragment = new QuestionTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category_id", category_id);
        bundle.putBoolean("is_star", isStar);
        bundle.putString("api", api);
        questionTypeItemFragment.setArguments(bundle);
        return questionTypeItemFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onViewStateRestored.
        outState.putBoolean("is_first_loading", isFirstLoading);
        outState.putBoolean("is_error_show", isErrorViewShow);
        outState.putBoolean("canLoadMore", canLoadMore);
        outState.putBoolean("is_star",isStar);
        outState.putString("category_id",category_id);
        outState.putString("api",api);
    }

    @Override
    public void onAttach(Activity activity) {
        // Arguments are read here so the cache and the first request have their keys before any
        // view exists.
        Bundle bundle = getArguments();
        api = bundle.getString("api");
        isStar = bundle.getBoolean("is_star");
        category_id = bundle.getString("category_id");
        // The adapter is built before onCreateView, so initListView can check its count and show
        // the cache at once.
        adapter = new ResponseMineListAdapter(getActivity(), true, false);

        // Cache is loaded before the request, so the adapter has rows right away; the network
        // result replaces them later. initAdapter runs here with listView still null, so its
        // footer steps are skipped.
        loadCategoryCache(category_id);

        initListData(category_id, api, null);
        super.onAttach(activity);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState!=null) {
            // Runs after onCreateView, so these restored values override what initListView worked
            // out; canLoadMore falls back to true when the key is absent.
            canLoadMore = savedInstanceState.getBoolean("canLoadMore", true);
            category_id = savedInstanceState.getString("category_id");
            isFirstLoading = savedInstanceState.getBoolean("is_first_loading");
            isStar = savedInstanceState.getBoolean("is_star");
            api = savedInstanceState.getString("api");
            isErrorViewShow = savedInstanceState.getBoolean("is_error_show");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_type_item, null);

        Bundle bundle = getArguments();

        // Taken again from the arguments, which override any value restored earlier.
        api = bundle.getString("api");
        category_id = bundle.getString("category_id");

        // Order matters: the overlay fragments and footer must exist before initListView, which
        // may show the loading fragment or add the footer.
        initFragments();
        initFooterView();
        initListView(view);
        initPullToRefresh(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * 初始化 List View
     */
    private void initListView(View view) {

        listView = (ListView) view.findViewById(R.id.listview);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // With a page limit of 12, more than 8 rows (say 12) is taken to mean more pages may
        // exist, so the footer is added; 8 or fewer means the list is complete. An empty adapter
        // with no error shown gets the loading overlay.
        if (adapter.getCount() > 8) {
            listView.addFooterView(footerView);
            canLoadMore = true;
        } else {
            if(!isErrorViewShow){
                if(adapter.getCount()==0){
                    showFragment(loadingContextFragment);
                }
            }
            canLoadMore = false;
        }

        // When scrolling stops on the last row (the count includes the footer), either the next
        // page is requested or the footer says there is no more content.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // 当不滚动时
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 判断是否滚动到底部
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            //加载更多功能的代码
                            if (canLoadMore) {
                                // The start offset is the current size minus one: with 12 loaded
                                // items the request asks for start 11.
                                loadMore(questionList.size() - 1);
                            } else {

                                updateFooterMessage(FOOTER_CANOT_CLICK, false, getString(R.string.message_footer_no_more_content));
                            }

                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    private void initPullToRefresh(View view){
        // Pulling any child of this layout calls onRefreshStarted through listener(this);
        // scrollDistance 0.45f is the share of the view that must be pulled.
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // This is the Android Support version
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(0.45f)
                        .build())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        SmoothProgressBar spb = (SmoothProgressBar) mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_progress);
        spb.setSmoothProgressDrawableColor(getResources().getColor(R.color.actionbar_color));

        // Shows the indicator while the first request from onAttach is still pending; stopRefresh
        // hides it.
        if(isFirstLoading){
            mPullToRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 初始化 FooterView
     */
    private void initFooterView() {
        // Inflated without a parent; updateFooterMessage sets its spinner and text.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_listview_footer, null);

        footer_cpb = (CircularProgressBar) footerView.findViewById(R.id.cpb);

        footer_message = (TextView) footerView.findViewById(R.id.tv_message);
    }

    private void initListData(final String category_id, String api, final ErrorView errorView) {
        // First-page request: start 0, limit 12, connect timeout 100000 ms, response timeout 60000
        // ms. onAttach passes a null errorView.
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("category_id", "" + category_id);
        params.put("limit", "12");
        params.put("start", "0");
        client.setConnectTimeout(100000);
        client.setResponseTimeout(60000);
        client.post(api, params, new AsyncHttpResponseHandler() {
            @SuppressLint("InlinedApi")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Cleared on success here and in onFailure, so a recreated view does not show the
                // first-load indicator again.
                isFirstLoading = false;
                try {
                    isErrorViewShow = false;
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("content : " + content);
                    QuestionListJSONEntity questionListJSONEntity = JSON.parseObject(content, QuestionListJSONEntity.class);
                    // A false result is sent to onFailure with a null throwable; a JSON parse
                    // error is sent there too, with its exception.
                    if (questionListJSONEntity.getResult()) {
                        questionList = questionListJSONEntity.getData();
                        // 初始化
                        initAdapter(questionList);

                        // Only this first-load path writes the cache; refresh and retry do not.
                        saveToDB(questionList);
                    } else {
                        AppLogger.i("JSON 解析失败...");
                        onFailure(statusCode, headers, bytes, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure only hides the refresh indicator and shows no error
                    // overlay.
                    stopRefresh();
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                isFirstLoading = false;
                dismissLoadingFragment();
                // The error overlay appears only when the adapter is empty, so rows from the cache
                // stay visible after a failed request.
                if(adapter.getCount()==0){
                    showFragment(errorFragment);
                    isErrorViewShow = true;
                    if (errorView != null) {
                        errorView.setError(408);
                        errorView.setErrorTitle("lol");
                        errorView.setErrorTitleColor(getResources().getColor(R.color.actionbar_color));
                        errorView.setErrorSubtitleColor(getResources().getColor(R.color.actionbar_color));
                    }
                }
                stopRefresh();
            }
        });
    }

    private void loadCategoryCache(String category_id) {
        // Cache key: the integer category id plus "star" or "normal", matching the value saveToDB
        // writes.
        String starOrNormal;
        if(isStar){
            starOrNormal = "star";
        }else{
            starOrNormal = "normal";
        }
        QuestionTypeListCacheEntity questionType = QuestionTypeListCacheDBTask.getCategoryListCacheByCategoryId(Integer.parseInt(category_id),starOrNormal);
        // With no entry or no stored JSON, the adapter is left empty for initListView to cover
        // with the loading overlay.
        if(questionType!=null&&questionType.getCategory_json()!=null){
            questionList = JSON.parseArray(questionType.getCategory_json(),QuestionEntity.class);
            initAdapter(questionList);
        }
    }

    private void saveToDB(List<QuestionEntity> questionList){
        // Stores the whole list as one JSON string; addOrUpdateQuestionTypeList saves it under the
        // category id and star flag.
        String questionJsonStr = JSON.toJSONString(questionList);
        QuestionTypeListCacheEntity entity = new QuestionTypeListCacheEntity();
        entity.setCategory_id(category_id);
        if(isStar){
            entity.setIs_star("star");
        }else{
            entity.setIs_star("normal");
        }
        entity.setCategory_json(questionJsonStr);
        QuestionTypeListCacheDBTask.addOrUpdateQuestionTypeList(entity);
    }

    private void initListView(final String category_id, final ListView listview, String api, final ErrorView errorView) {
        // Refresh and retry path: the same first-page request as initListData, but it writes no
        // cache, leaves isFirstLoading alone, and its onFailure shows the error overlay even when
        // rows are visible.
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("category_id", "" + category_id);
        params.put("limit", "12");
        params.put("start", "0");
        client.setConnectTimeout(100000);
        client.setResponseTimeout(60000);
        client.post(api, params, new AsyncHttpResponseHandler() {
            @SuppressLint("InlinedApi")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    isErrorViewShow = false;
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("content : " + content);
                    QuestionListJSONEntity questionListJSONEntity = JSON.parseObject(content, QuestionListJSONEntity.class);
                    if (questionListJSONEntity.getResult()) {
                        questionList = questionListJSONEntity.getData();
                        // 初始化
                        initAdapter(questionList);
                    } else {
                        AppLogger.i("JSON 解析失败...");
                        onFailure(statusCode, headers, bytes, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    stopRefresh();
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                dismissLoadingFragment();
                showFragment(errorFragment);
                isErrorViewShow = true;

                if (errorView != null) {
                    errorView.setError(408);
                    errorView.setErrorTitle("lol");
                    errorView.setErrorTitleColor(getResources().getColor(R.color.actionbar_color));
                    errorView.setErrorSubtitleColor(getResources().getColor(R.color.actionbar_color));
                }
                stopRefresh();
            }
        });

        // Sets the item click listener again on the given ListView.
        listview.setOnItemClickListener(this);
    }

    private void initAdapter(List<QuestionEntity> questionList) {
        // 设置Adapter
        adapter.updateAdapter(questionList);

        if (questionList != null && questionList.size() > 0) {
            isErrorViewShow = false;
            dismissLoadingFragment();
            dismissErrorFragment();
            if (questionList.size() > 8) {
                canLoadMore = true;
                // The footer-count check keeps the footer from being added twice; listView is null
                // when this runs from onAttach.
                if (listView != null && listView.getFooterViewsCount() < 1) {
                    listView.addFooterView(footerView);
                    // getString needs an attached fragment, so the footer text is set only when
                    // isAdded.
                    if(isAdded()){
                        updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                    }
                }
            } else {
                if (listView != null) {
                    listView.removeFooterView(footerView);
                }
                canLoadMore = false;
            }
        } else {
            if (listView != null) {
                listView.removeFooterView(footerView);
            }

            dismissLoadingFragment();
            if(errorFragment != null) {
                showFragment(errorFragment);
            }
            isErrorViewShow = true;
        }
        // Every path through initAdapter ends the pull-to-refresh indicator.
        stopRefresh();
    }

    private void stopRefresh() {
        try{
            // Waits 800 ms on a Timer thread, then ends the refresh on the UI thread; the task
            // cancels its own timer, and nothing runs if the fragment has no activity by then.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mPullToRefreshLayout != null)
                                    mPullToRefreshLayout.setRefreshComplete();
                            }
                        });
                    }
                }
            }, 800);
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    private void loadMore(int start) {
        // Sets no timeouts, so the client's defaults apply. Items from the reply are appended to
        // questionList, and the whole list is pushed to the adapter.
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("category_id", "" + category_id);
        params.put("limit", "12");
        params.put("start", "" + start);
        // Later pages come from the same api and category as the first page.
        client.post(api, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    String content = new String(bytes, "UTF-8");
                    AppLogger.i("加载更多：" + content);
                    QuestionListJSONEntity questionListJSONEntity = JSON.parseObject(content, QuestionListJSONEntity.class);
                    if (questionListJSONEntity.getResult()) {
                        if (questionListJSONEntity.getData() != null && questionListJSONEntity.getData().size() != 0) {
                            questionList.addAll(questionListJSONEntity.getData());
                            canLoadMore = true;
                        } else {
                            // An empty or null page marks the list as finished and stops further
                            // scroll-triggered loads.
                            updateFooterMessage(FOOTER_CANOT_CLICK, false, getString(R.string.message_footer_no_more_content));
                            canLoadMore = false;
                        }
                        // Runs on both branches, so the adapter always gets the current list.
                        adapter.updateAdapter(questionList);
                    } else {
                        AppLogger.i("JSON 解析失败...");
                        onFailure(statusCode, headers, bytes, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, bytes, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if(isAdded()){
                    // Makes the footer tappable again, so onItemClick can retry this page.
                    updateFooterMessage(FOOTER_CAN_CLICK, false, getString(R.string.message_footer_load_failure));
                }
            }
        });
    }

    /**
     * 更新 footerView 得提示信息
     *
     * @param tag                可否点击刷新
     * @param isCPBVisibility    ； 进度条是否可见
     * @param message            提示消息
     */
    private void updateFooterMessage(int tag, boolean isCPBVisibility, String message) {
        // footerView is null until initFooterView runs; the tag is compared in onItemClick.
        if (footerView != null) {
            footerView.setTag(Integer.valueOf(tag));
            if (isCPBVisibility) {
                footer_cpb.setVisibility(View.VISIBLE);
            } else {
                footer_cpb.setVisibility(View.GONE);
            }
            footer_message.setText(message);
        }
    }

    /**
     * 子项点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The footer comes after the items, so any position at or beyond questionList.size() is a
        // footer tap.
        if(questionList!=null&&questionList.size()>0){
            if(position>=questionList.size()){
                if(footerView.getTag()==Integer.valueOf(FOOTER_CAN_CLICK)){
                    // The tag is set to not clickable, with the spinner, before the request, so
                    // more taps do nothing until a failure enables it again.
                    updateFooterMessage(FOOTER_CANOT_CLICK, true, getString(R.string.message_footer_load_more));
                    // 可以点击
                    loadMore(questionList.size() - 1);
                }
            }else{


                // Opening a question requires a logged-in user; otherwise only a short toast is
                // shown.
                if(!CarMasterApplication.getInstance().checkUserIsLogin()){
                    ToastUtils.showShort("请先登录");
                }else{
                    Map<Integer,QuestionType> questionTypeMap = CarMasterApplication.getInstance().getFlat();
                    // The category name comes from the application's flat map keyed by integer id;
                    // the map is expected to contain this category.
                    String categoryName = questionTypeMap.get(Integer.parseInt(category_id)).getName();

                    Intent intent = new Intent(getActivity(), QuestionDetailActivity.class);
                    intent.putExtra("questionId",questionList.get(position).getId());
                    intent.putExtra("category_name",categoryName);
                    startActivity(intent);

                }

            }
        }
    }

    /**
     * 启动刷新
     */
    @Override
    public void onRefreshStarted(View view) {
        // A pull reloads the first page with no errorView.
        initListView(category_id, listView, api, null);
    }

    @Override
    public void onRetryClick(ErrorView errorView) {
        // The errorView is passed so the failure handler can set its code, title and colours; the
        // indicator is shown while the request runs.
        initListView(category_id, listView, api, errorView);
        if(mPullToRefreshLayout!=null){
            mPullToRefreshLayout.setRefreshing(true);
        }
    }

    private void initFragments() {

        // Overlay fragments are created anew on each view creation, and the error fragment calls
        // back to onRetryClick.
        loadingContextFragment = new LoadingContextFragment();

        errorFragment = new ErrorFragment();
        errorFragment.setOnRetryListener(this);

    }

    public void showFragment(Fragment fragment) {
        try {
            // replace swaps whatever is in R.id.child, so the loading and error overlays never
            // show at once; commitAllowingStateLoss lets this run after state is saved, and an
            // IllegalStateException is caught and printed.
            getChildFragmentManager().beginTransaction().replace(R.id.child, fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void dismissLoadingFragment() {
        // getFragments may return null before any child is added; the fragment is removed only
        // when it is in the list.
        if (getChildFragmentManager().getFragments() != null) {
            if (getChildFragmentManager().getFragments().contains(loadingContextFragment)) {
                getChildFragmentManager().beginTransaction().remove(loadingContextFragment).commitAllowingStateLoss();
            }
        }
    }

    public void dismissErrorFragment(){
        // Same guard as dismissLoadingFragment, for the error overlay.
        if(getChildFragmentManager().getFragments() != null){
            if(getChildFragmentManager().getFragments().contains(errorFragment)){
                getChildFragmentManager().beginTransaction().remove(errorFragment).commitAllowingStateLoss();
            }
        }
    }
}
