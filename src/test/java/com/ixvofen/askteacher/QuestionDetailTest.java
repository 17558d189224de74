/*
 * Drives the question detail screen against StubServer. A signed-in user goes from a home category
 * button to the question list, then to the detail. The helpers open a detail, read rows that are
 * off screen, find text in the latest dialog and simulate a pull-to-refresh. The tests cover
 * recovery from a failed load, an expert posting the first answer, and the asker accepting a best
 * answer. StubServer's failing flag and the application's unread entity are shared state, and the
 * tests set them at specific points.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixvofen.askteacher.activity.AnswerFirstActivity;
import com.ixvofen.askteacher.activity.MainActivity;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.activity.QuestionTypeActivity;
import com.ixvofen.askteacher.activity.ResponseDetailActivity;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.entity.UserEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Question detail, first answer, best answer. */
public class QuestionDetailTest extends AppTestBase {

    /** Seed user uid signs in, taps the home category button, then the row with the text. */
    static QuestionDetailActivity open(String uid, int button, String text, boolean failing) {
        signIn(uid);
        MainActivity main = launch();
        main.findViewById(button).performClick();
        QuestionTypeActivity type = next(main, QuestionTypeActivity.class);
        ListView list = (ListView) type.findViewById(R.id.listview);
        waitFor("the question list", () -> shows(list, text));
        // Failing is switched on only after the list has loaded, so only the detail request can
        // fail.
        StubServer.setFailing(failing);
        // Every visible row showing the text is clicked, so the text should match exactly one row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return next(type, QuestionDetailActivity.class);
    }

    /** The list's row at that position, also below the screen. */
    static View row(ListView list, int position) {
        // With a null convertView the adapter inflates a fresh row. Positions below the screen can
        // then be checked, but the returned view is not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null when none matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A finger drags the pull-to-refresh layout's content down from its top. */
    static void pull(Activity activity) {
        // The touches are placed in window coordinates relative to the layout's top-left corner.
        View layout = activity.findViewById(R.id.ptr_layout);
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        // The drag ends at 90 % of the height. For example, an 800-pixel layout gives h = 720, so
        // the finger goes down at y+5, moves to y+40, then to y+720, and lifts there, always at
        // x+50.
        int h = layout.getHeight() * 9 / 10;
        int down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE, up = MotionEvent.ACTION_UP;
        for (int[] step : new int[][] {{down, 5}, {move, 40}, {move, h}, {up, h}}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], at[0] + 50, at[1] + step[1], 0));
        }
    }

    @Test
    public void detailLoadsOnPullAfterAFailureAndOpensAnAnswer() {
        // Passing true makes the first detail load fail.
        QuestionDetailActivity detail = open("2", R.id.button_repaircar, "冷启动", true);
        View error = detail.findViewById(R.id.error_view);
        waitFor("the error view", () -> shows(error, "没找到这个问题"));
        StubServer.setFailing(false);
        // The entity is cleared, so the non-null check below proves that the refresh set it again.
        CarMasterApplication.setUnreadEntity(null);
        pull(detail);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        waitFor("the question", () -> shows(list, "车主小陈"));
        assertEquals(View.GONE, error.getVisibility());
        assertNotNull(CarMasterApplication.getUnreadEntity());
        assertTrue(shows(list, "发动机冷启动有异响") && shows(list, "未解决") && shows(list, "1天前"));
        // Position 0 holds the question and the answers follow, so rows 1 and 2 are the two
        // answers.
        assertTrue(shows(row(list, 1), "液压挺柱") && shows(row(list, 2), "涨紧轮皮带"));
        // User "2" sees no accept button, unlike user "4" in theAskerAcceptsAnAnswer.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.button_accept).getVisibility());

        list.getChildAt(1).findViewById(R.id.response_item).performClick();
        Activity chat = next(detail, ResponseDetailActivity.class);
        assertEquals(2, chat.getIntent().getIntExtra("answer_id", 0));
        assertEquals(2, chat.getIntent().getIntExtra("question_id", 0));
        // A question id that the server does not know leads to the refusal toast.
        Robolectric.buildActivity(QuestionDetailActivity.class, new Intent().putExtra("questionId", 99)).setup();
        waitFor("the refusal", () -> "问题不存在".equals(getTextOfLatestToast()));
    }

    @Test
    public void anExpertAnswersFirst() {
        QuestionDetailActivity detail = open("2", R.id.button_rule, "错过出口", false);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        waitFor("the question", () -> shows(list, "车主小陈"));
        detail.findViewById(R.id.button_reply).performClick();
        AnswerFirstActivity answer = next(detail, AnswerFirstActivity.class);
        Intent extras = answer.getIntent();
        assertEquals("5", extras.getStringExtra("question_id"));
        assertEquals("车主小陈", ((UserEntity) extras.getParcelableExtra("user_entity")).getNickname());
        assertEquals(5, ((QuestionEntity) extras.getParcelableExtra("question_entity")).getId());

        MenuItem send = ((Toolbar) answer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_answer);
        // Sending with empty content must be refused with a toast before anything else is checked.
        answer.onOptionsItemSelected(send);
        assertEquals(answer.getString(R.string.message_answer_cant_none), getTextOfLatestToast());
        ((EditText) answer.findViewById(R.id.et_content)).setText("不可以，开到下一个出口");
        ConnectivityManager cm = (ConnectivityManager) answer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the screen refuse to send. The saved NetworkInfo is restored
        // afterwards, so the third send goes through.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer.onOptionsItemSelected(send);
        assertEquals(answer.getString(R.string.message_network_not_available), getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        answer.onOptionsItemSelected(send);
        waitFor("the answer", answer::isFinishing);
        assertEquals("回答成功", getTextOfLatestToast());
        // The last answer posted to the server must carry the question id and the typed content.
        JSONObject posted = StubServer.answers().get(StubServer.answers().size() - 1);
        assertEquals(5, posted.getIntValue("question_id"));
        assertEquals("不可以，开到下一个出口", posted.getString("content"));

        // The intent that started the answer screen is passed back, so the shadow can match it to
        // its request code. The detail screen then receives the answer's result as
        // onActivityResult would.
        shadowOf(detail).receiveResult(extras, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        // The count is 2: the question row plus the one new answer.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shows(row(list, 1), "开到下一个出口") && shows(row(list, 1), "李工"));
    }

    @Test
    public void theAskerAcceptsAnAnswer() {
        QuestionDetailActivity detail = open("4", R.id.button_repaircar, "冷启动", false);
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // The count is 3: the question row plus two answers.
        waitFor("the answers", () -> list.getAdapter().getCount() == 3);
        // The asker gets no reply button on their own question.
        assertEquals(View.GONE, detail.findViewById(R.id.button_reply).getVisibility());
        list.getChildAt(1).findViewById(R.id.button_accept).performClick();
        // Accepting asks for confirmation, and the latest dialog's confirm button is tapped.
        find(dialog(), "确定").performClick();
        waitFor("the best answer", () -> shows(list, "已采纳"));
        // The server records answer 2 (the answer_id seen in the first test) as question 1's best
        // answer.
        assertEquals(2, StubServer.questions().get(1).getIntValue("best_answer"));
        assertTrue(shows(row(list, 1), "已采纳") && shows(row(list, 2), "未采纳"));
        assertEquals("已解决", ((TextView) detail.findViewById(R.id.tv_state)).getText().toString());
        // Once one answer is accepted, the other rows no longer offer the accept button.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.button_accept).getVisibility());
    }
}
