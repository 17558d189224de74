/*
 * Shows one question and its answers, loaded by a POST keyed on the question id passed in the
 * intent. The reply's question fills a list header (asker, time, state, description). Each answer
 * becomes a one-answer copy of the question for ResponseMineListAdapter. The signed-in asker can
 * accept an answer; any other user gets a reply button that opens AnswerFirstActivity, whose
 * returned answer is appended in place. An observer on the adapter carries an accepted answer back
 * to the question and to every row. The header, the rows and the error view are all derived from
 * questionEntity, which stays null until the first good reply.
 */
package com.ixvofen.askteacher.activity;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.adapter.ResponseMineListAdapter;
import com.ixvofen.askteacher.client.AsyncHttpHeaderClient;
import com.ixvofen.askteacher.entity.AnswerEntity;
import com.ixvofen.askteacher.entity.MessageLastEntity;
import com.ixvofen.askteacher.entity.QuestionDetailJSONEntity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.libs.view.CircleImageView;
import com.ixvofen.askteacher.libs.view.TimeTextView;
import com.ixvofen.askteacher.libs.view.errorview.ErrorView;
import com.ixvofen.askteacher.libs.view.errorview.RetryListener;
import com.ixvofen.askteacher.support.debug.AppLogger;
import com.ixvofen.askteacher.utils.NetWorkHelper;
import com.ixvofen.askteacher.utils.RedPointUtils;
import com.ixvofen.askteacher.utils.ToastUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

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
 * 问题详情：问题本身和它的回答。
 * Extras: int "questionId", String "category_name" (optional, the toolbar title).
 * Each answer is shown as one row of ResponseMineListAdapter: a copy of the question holding just that answer.
 */
public class QuestionDetailActivity extends BaseActivity implements OnRefreshListener {

    /**
     * Endpoint that takes question_id as a string parameter and answers with a
     * QuestionDetailJSONEntity.
     */
    private static final String DETAIL_URL = "http://askedu.api.askteacher.example/question/detail";
    /**
     * Avatar base; showQuestion appends the avatar id and "/300".
     */
    private static final String IMAGE_URL = "http://askedu.api.askteacher.example/media/show_image/";
    /**
     * Request code matched in onActivityResult for the answer screen.
     */
    private static final int REQUEST_ANSWER = 1;

    /**
     * Read from the extra "questionId"; 0 when the extra is missing.
     */
    private int questionId;
    /**
     * Null until a reply succeeds; showErrorView, isAsker, toAnswer and onActivityResult all test
     * it before use.
     */
    private QuestionEntity questionEntity;
    /** One row per answer, the shape ResponseMineListAdapter shows. */
    private List<QuestionEntity> answerRows = new ArrayList<QuestionEntity>();

    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView listView;
    private ResponseMineListAdapter adapter;
    private ErrorView errorView;
    private View buttonReply;

    private View header;
    private CircleImageView avatar;
    private TextView tv_nickname;
    private TextView tv_state;
    private TimeTextView tv_time;
    private TextView tv_description;
    private TextView tv_no_answer;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are built before loadQuestion because its network check and its callbacks use
        // mPullToRefreshLayout and errorView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        CarMasterApplication.getInstance().setCurrentRunningActivity(this);
        questionId = getIntent().getIntExtra("questionId", 0);
        initImageLoader();
        initToolbar();
        initView();
        loadQuestion();
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // The default avatar stands in while loading, for an empty URI and on failure, and images
        // are cached in memory and on disk.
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

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        String categoryName = getIntent().getStringExtra("category_name");
        // A null or empty category name falls back to the default title, so callers may pass "".
        if (TextUtils.isEmpty(categoryName)) {
            toolbar.setTitle(getString(R.string.title_question_detail));
        } else {
            toolbar.setTitle(categoryName);
        }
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
                // Retry hides the error first and shows the refresh bar, since the load itself
                // only reveals the error again when nothing has loaded.
                errorView.setVisibility(View.GONE);
                mPullToRefreshLayout.setRefreshing(true);
                loadQuestion();
            }
        });

        buttonReply = findViewById(R.id.button_reply);
        // Hidden until showQuestion knows whether the viewer is the asker.
        buttonReply.setVisibility(View.GONE);
        buttonReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toAnswer();
            }
        });

        // No parent is given, and the header stays hidden until a question arrives, so only the
        // pull area shows while loading.
        header = LayoutInflater.from(this).inflate(R.layout.header_question_detail, null);
        avatar = (CircleImageView) header.findViewById(R.id.avatar);
        tv_nickname = (TextView) header.findViewById(R.id.tv_nickname);
        tv_state = (TextView) header.findViewById(R.id.tv_state);
        tv_time = (TimeTextView) header.findViewById(R.id.tv_time);
        tv_description = (TextView) header.findViewById(R.id.tv_description);
        tv_no_answer = (TextView) header.findViewById(R.id.tv_no_answer);
        header.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.listview);
        // Added before the adapter is set and marked not selectable; the answer rows therefore
        // start at list position 1.
        listView.addHeaderView(header, null, false);
        // Placeholder with no rows and all flags off; showQuestion replaces it once the asker and
        // accept rights are known.
        adapter = new ResponseMineListAdapter(this, null, true, false, false, null);
        listView.setAdapter(adapter);

        // Shows the bar for the load that onCreate starts next.
        mPullToRefreshLayout.setRefreshing(true);
    }

    private void loadQuestion() {
        // With no network the error view appears only when no question was shown earlier; a shown
        // question stays.
        if (!NetWorkHelper.isNetAvailable(this)) {
            ToastUtils.showShort(R.string.message_network_not_available);
            mPullToRefreshLayout.setRefreshComplete();
            showErrorView();
            return;
        }
        AsyncHttpClient client = AsyncHttpHeaderClient.newInstance();
        RequestParams params = new RequestParams();
        params.put("question_id", "" + questionId);
        client.post(DETAIL_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String json = new String(bytes, "UTF-8");
                    AppLogger.i("问题详情：" + json);
                    QuestionDetailJSONEntity detail = JSON.parseObject(json, QuestionDetailJSONEntity.class);
                    // The unread counts are applied before the result flag is checked, so even a
                    // failed result updates the red points.
                    RedPointUtils.updateRedPoint(detail.getUnread());
                    // A true result without data is treated like a failure, and a message is shown
                    // only when the server sent one.
                    if (detail.getResult() && detail.getData() != null) {
                        questionEntity = detail.getData();
                        showQuestion();
                    } else if (!TextUtils.isEmpty(detail.getMessage())) {
                        ToastUtils.showShort(detail.getMessage());
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on every success path, including parse errors; it hides the error once
                // questionEntity is set, so a failed reload keeps the last question on screen.
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Same outcome as no network: a toast, and the error view only if nothing was
                // loaded.
                ToastUtils.showShort(getString(R.string.message_refresh_failure));
                showErrorView();
                mPullToRefreshLayout.setRefreshComplete();
            }
        });
    }

    /**
     * The error view shows while there is no question to show.
     */
    private void showErrorView() {
        // Decided by questionEntity alone, not by the row count, so a question with no answers
        // still hides the error.
        if (questionEntity == null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setErrorTitle("没找到这个问题");
            errorView.setErrorSubtitle("网络异常，请重试");
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private boolean isAsker() {
        UserEntity account = CarMasterApplication.getAccount();
        // False when signed out or before the question loads, so the reply button is shown and
        // accepting is off in those cases.
        return account != null && questionEntity != null && account.getId() == questionEntity.getUser_id();
    }

    private void showQuestion() {
        header.setVisibility(View.VISIBLE);
        tv_description.setText(questionEntity.getDescription());
        // showState must run after questionEntity is set; it reads best_answer.
        tv_time.setTime(questionEntity.getDateadd());
        showState();

        UserEntity asker = null;
        if (questionEntity.getUsers() != null) {
            // The asker is looked up by user_id in the question's users map; with no map or no
            // entry, the name and avatar keep their layout defaults.
            asker = questionEntity.getUsers().get(questionEntity.getUser_id());
        }
        if (asker != null) {
            tv_nickname.setText(asker.getNickname());
            // For example, avatar "42" gives IMAGE_URL + "42/300".
            imageLoader.displayImage(IMAGE_URL + asker.getAvatar() + "/300", avatar, options);
        }

        // The asker accepts an answer; everyone else may answer.
        boolean isMine = isAsker();
        buttonReply.setVisibility(isMine ? View.GONE : View.VISIBLE);
        // Best_answer 0 means none accepted, as in showState, so accepting is offered only to the
        // asker of an unsolved question.
        boolean canAccept = isMine && questionEntity.getBest_answer() == 0;

        // Must run before the adapter is made; the adapter is handed answerRows as its list.
        buildAnswerRows(isMine);
        // Red points on the signed-in user's own answers that have unread replies.
        UnreadEntity unreadEntity = CarMasterApplication.getUnreadEntity();
        List<Integer> unreadAnswers = unreadEntity == null ? null : unreadEntity.getMy_answer();
        // canAccept is fixed when the adapter is made, so each load makes a new one.
        adapter = new ResponseMineListAdapter(this, answerRows, true, isMine, canAccept, unreadAnswers);
        // Fires on every notifyDataSetChanged, including the one in addAnswer, so the accepted
        // answer is re-synced after each change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                syncBestAnswer();
            }
        });
        listView.setAdapter(adapter);
        // Shown when the question has no answers or its answer list is null.
        tv_no_answer.setVisibility(answerRows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showState() {
        // The colours are state lists, so the label also changes colour when pressed or selected.
        if (questionEntity.getBest_answer() == 0) {
            tv_state.setText("未解决");
            tv_state.setTextColor(getResources().getColorStateList(R.color.text_red_white_selector));
        } else {
            tv_state.setText("已解决");
            tv_state.setTextColor(getResources().getColorStateList(R.color.text_cyan_white_selector));
        }
    }

    /**
     * One copy of the question per answer, each holding only that answer (the adapter shows answers.get(0)).
     */
    private void buildAnswerRows(boolean isMine) {
        // Rows are rebuilt from scratch on each load, so an answer added locally is replaced by
        // the server's copy on refresh.
        answerRows.clear();
        List<AnswerEntity> answers = questionEntity.getAnswers();
        if (answers == null) {
            return;
        }
        for (AnswerEntity answer : answers) {
            // For the asker the adapter shows the answer's last message: without one, the answer itself.
            if (isMine && answer.getLast_message() == null) {
                MessageLastEntity last = new MessageLastEntity();
                last.setContent(answer.getContent() == null ? "" : answer.getContent());
                answer.setLast_message(last);
            }
            answerRows.add(newAnswerRow(answer));
        }
    }

    private QuestionEntity newAnswerRow(AnswerEntity answer) {
        QuestionEntity row = new QuestionEntity();
        // Best_answer is copied at this moment, so a later acceptance reaches other rows only
        // through syncBestAnswer.
        row.setId(questionEntity.getId());
        row.setUser_id(questionEntity.getUser_id());
        row.setDescription(questionEntity.getDescription());
        row.setAttachment(questionEntity.getAttachment());
        row.setBest_answer(questionEntity.getBest_answer());
        row.setDateadd(questionEntity.getDateadd());
        row.setUsers(questionEntity.getUsers());
        List<AnswerEntity> one = new ArrayList<AnswerEntity>();
        one.add(answer);
        row.setAnswers(one);
        return row;
    }

    /**
     * The adapter marks the accepted answer on its own row only: carry it to the question and every row.
     */
    private void syncBestAnswer() {
        // The observer can fire before any question has loaded.
        if (questionEntity == null) {
            return;
        }
        for (QuestionEntity row : answerRows) {
            // The first row with a nonzero best_answer wins, and only while the question has none;
            // for example, question 0 and a row set to 57 give question 57.
            if (row.getBest_answer() != 0 && questionEntity.getBest_answer() == 0) {
                questionEntity.setBest_answer(row.getBest_answer());
            }
        }
        // Every row is then overwritten with the question's value, e.g. 57, and the state label
        // flips to solved.
        if (questionEntity.getBest_answer() != 0) {
            for (QuestionEntity row : answerRows) {
                row.setBest_answer(questionEntity.getBest_answer());
            }
            showState();
        }
    }

    private void toAnswer() {
        // The login check comes first, so a signed-out user gets the prompt even before the
        // question loads.
        if (!CarMasterApplication.getInstance().checkUserIsLogin()) {
            ToastUtils.showShort("请先登录");
            return;
        }
        if (questionEntity == null) {
            return;
        }
        Intent intent = new Intent(this, AnswerFirstActivity.class);
        // Sent as a string, unlike the int "questionId" this screen reads.
        intent.putExtra("question_id", "" + questionEntity.getId());
        if (questionEntity.getUsers() != null) {
            intent.putExtra("user_entity", questionEntity.getUsers().get(questionEntity.getUser_id()));
        }
        intent.putExtra("question_entity", questionEntity);
        startActivityForResult(intent, REQUEST_ANSWER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful answer with a result intent counts, and only once a question is
        // loaded, since addAnswer writes into questionEntity.
        if (requestCode == REQUEST_ANSWER && resultCode == AnswerFirstActivity.ANSWER_SUCCESS
                && data != null && questionEntity != null) {
            AnswerEntity answer = data.getParcelableExtra("answer_entity");
            if (answer != null) {
                addAnswer(answer);
            }
        }
    }

    private void addAnswer(AnswerEntity answer) {
        if (questionEntity.getAnswers() == null) {
            // A question that had no answers gets a list here, so the new answer has somewhere to
            // live.
            questionEntity.setAnswers(new ArrayList<AnswerEntity>());
        }
        questionEntity.getAnswers().add(answer);
        // The rows look the answerer up in the question's users.
        UserEntity account = CarMasterApplication.getAccount();
        if (account != null) {
            Map<Integer, UserEntity> users = questionEntity.getUsers();
            if (users == null) {
                users = new HashMap<Integer, UserEntity>();
                questionEntity.setUsers(users);
            }
            // An existing entry for the account is left as it is.
            if (!users.containsKey(account.getId())) {
                users.put(account.getId(), account);
            }
        }
        // Appended as one row without rebuilding, so the last-message filling done for the asker
        // in buildAnswerRows is not applied here.
        answerRows.add(newAnswerRow(answer));
        tv_no_answer.setVisibility(View.GONE);
        // Also triggers syncBestAnswer through the observer.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes through the application rather than finish(), matching how the application
            // tracks the running activity.
            CarMasterApplication.finishActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull gesture reloads the whole question and rebuilds the rows.
        loadQuestion();
    }
}
