/*
 * Exercises the 我的 (mine) tab of MainActivity: third-party sign-in and sign-out, the signed-in
 * page, changing the avatar, and the lists of my answers and followed questions. The tab holds one
 * child fragment that is swapped between MineUnloginFragment and MineFragment, so tests read it
 * through mine and wait for the swap after signing in or out. Other accounts seed data through
 * post, and after each action the server's user record, the local account table, drafts and the
 * push alias are checked.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.ixvofen.askteacher.activity.*;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.DraftDBManager;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.fragment.*;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

import static android.view.MotionEvent.obtain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Signing in and out, the "我的" page, my answers and followed questions. */
public class MinePageTest extends AppTestBase {

    /**
     * Finds the tab fragment by its tag, then whichever fragment sits in its child container; that
     * fragment's class tells which page is showing.
     */
    private static Fragment mine(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MINE)
                .getChildFragmentManager().findFragmentById(R.id.child);
    }

    /**
     * settle is called so the tab switch and its fragment work are done before the caller reads
     * the page.
     */
    private static MainActivity openMine() {
        MainActivity activity = launch();
        activity.findViewById(R.id.tab_mine).performClick();
        settle();
        return activity;
    }

    /**
     * Sign-in completes asynchronously, so this waits until the child fragment has become
     * MineFragment.
     */
    private static void signInByQQ(MainActivity activity) {
        activity.findViewById(R.id.button_login_qq).performClick();
        waitFor("the mine page", () -> mine(activity) instanceof MineFragment);
    }

    /**
     * Counts come from the adapter, not from laid-out children, so rows off screen are included.
     */
    private static ListView waitForRows(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.listview);
        waitFor(count + " rows", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /** The first view of the type (and text) under the view (null: the latest dialog). */
    private static View find(View view, Class<?> type, String text) {
        view = view != null ? view : ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The view is tested before its children, depth first; a non-null text is read through a
        // TextView cast, so it must go with a TextView type.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Posts a form (ASCII values) to the stub server with the token as Authorization. */
    private static void post(String token, String path, String form) throws Exception {
        // Unlike HomeScreenTest.post, the token comes first here. The form is sent without
        // encoding, hence ASCII-only values, and setDoOutput makes the request a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://askedu.api.askteacher.example" + path).openConnection();
        c.setRequestProperty("Authorization", token);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    /**
     * An unread question is set before signing in, yet the page's question red point must be
     * hidden afterwards. The new account's token must become the push alias, the sign-in method is
     * stored as third_part, and the followed-questions row stays hidden for this account.
     */
    @Test
    public void signInShowsTheMinePage() {
        MainActivity activity = openMine();
        assertTrue(mine(activity) instanceof MineUnloginFragment);
        UnreadEntity another = new UnreadEntity();
        another.setMy_question(Arrays.asList(1));
        CarMasterApplication.setUnreadEntity(another);
        signInByQQ(activity);
        String token = CarMasterApplication.getAccount().getToken();
        assertEquals("stand-in-uid", StubServer.userByToken(token).getString("uid"));
        assertEquals("QQ", SharedPreferenceHelper.getSharedPreferences(activity, "third_part", ""));
        assertEquals(token, PushManager.getAlias());
        View page = mine(activity).getView();
        assertTrue(shows(page, "stand-in user"));
        assertTrue(shows(page, activity.getString(R.string.default_intro)));
        assertEquals(View.GONE, page.findViewById(R.id.ll_my_focus).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.red_point_question).getVisibility());
    }

    /**
     * Account 4 replies to answer 1 before account 1 signs in, leaving account 1 an unread reply;
     * the answer red point is awaited rather than asserted at once. Account 1's followed-questions
     * row opens a list of two, fetched through /question/list_follow.
     */
    @Test
    public void minePageShowsTheAccountAndOpensItsScreens() throws Exception {
        String owner = StubServer.login("seed", "4", null).getString("token");
        signIn("1");
        post(owner, "/answer/reply", "answer_id=1&content=more");
        MainActivity activity = openMine();
        View page = mine(activity).getView();
        assertTrue(shows(page, "王师傅"));
        assertTrue(shows(page, "二十年修车经验"));
        page.findViewById(R.id.ll_my_response).performClick();
        next(activity, ResponseMineActivity.class);
        waitFor("the red point", () -> page.findViewById(R.id.red_point_answer).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.ll_my_question).performClick();
        next(activity, QuestionMineActivity.class);
        page.findViewById(R.id.rl_userinfo).performClick();
        next(activity, PersonalInfoActivity.class);
        page.findViewById(R.id.ll_my_focus).performClick();
        waitForRows(next(activity, ResponseMineActivity.class), 2);
        assertNotNull(StubServer.lastRequest("/question/list_follow"));
    }

    /**
     * Row 1 of the avatar dialog picks from the album. The picked file holds the bytes of media 1,
     * so the wait needs a new media id with the same bytes, the local account row updated to that
     * id and the view showing a bitmap one pixel wide.
     */
    @Test
    public void avatarFromTheAlbumIsUploadedStoredAndShown() throws Exception {
        String token = signIn("4").getToken();
        MainActivity activity = openMine();
        ImageView avatar = mine(activity).getView().findViewById(R.id.avatar);
        avatar.performClick();
        ((ListView) find(null, ListView.class, null)).performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        byte[] png = StubServer.media("1");
        File file = File.createTempFile("album", ".png");
        Files.write(file.toPath(), png);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the new avatar", () -> {
            String id = StubServer.userByToken(token).getString("avatar");
            return !id.equals("1") && Arrays.equals(png, StubServer.media(id))
                    && id.equals(AccountDBTask.getAccountList().get(0).getAvatar())
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 1;
        });
    }

    /**
     * A draft is stored first so sign-out can be seen to clear it. Confirming 退出 (exit) in the
     * dialog must revoke the token on the server and clear the push alias, the in-memory account,
     * the account table and the draft; a fresh launch still shows the sign-in page.
     */
    @Test
    public void signOutShowsTheSignInPage() {
        MainActivity activity = openMine();
        signInByQQ(activity);
        String token = CarMasterApplication.getAccount().getToken();
        DraftDBManager.getInstance().insertQuestion("301", "t", "d", "", "");
        activity.findViewById(R.id.button_exit).performClick();
        find(null, TextView.class, "退出").performClick();
        waitFor("the sign-in page", () -> mine(activity) instanceof MineUnloginFragment);
        assertNull(StubServer.userByToken(token));
        assertNull(PushManager.getAlias());
        assertNull(CarMasterApplication.getAccount());
        assertTrue(AccountDBTask.getAccountList().isEmpty());
        assertNull(DraftDBManager.getInstance().getQuestion("301"));
        assertTrue(mine(openMine()) instanceof MineUnloginFragment);
    }

    /**
     * The loop runs for i from 6 to 16: account 4 adds eleven questions and account 1 answers each
     * by id, so the ids of the new questions are expected to be 6 to 16. Account 4's reply to
     * answer 1 gives one unread answer.
     */
    @Test
    public void myAnswersComePageByPageWithRedPointsAndFromTheCache() throws Exception {
        String owner = StubServer.login("seed", "4", null).getString("token");
        String wang = signIn("1").getToken();
        for (int i = 6; i < 17; i++) {
            post(owner, "/question/add", "description=q&category_id=301");
            post(wang, "/answer/add", "content=a&question_id=" + i);
        }
        post(owner, "/answer/reply", "answer_id=1&content=more");
        MainActivity activity = openMine();
        View page = mine(activity).getView();
        page.findViewById(R.id.ll_my_response).performClick();
        ResponseMineActivity answers = next(activity, ResponseMineActivity.class);
        // 12 + 1 is a first page of twelve answers plus the footer; a fling to the end and three
        // seconds of looper time load the next page.
        ListView list = waitForRows(answers, 12 + 1);
        list.fling(100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRows(answers, 13 + 1);
        assertEquals("11", StubServer.lastRequest("/answer/user").get("start"));

        // Row 12, the last, must carry the red point; the child index subtracts the first visible
        // position because ListView only keeps children for the rows on screen.
        list.setSelection(12);
        settle();
        View item = list.getChildAt(12 - list.getFirstVisiblePosition());
        View point = item.findViewById(R.id.iv_red_point);
        assertEquals(View.VISIBLE, point.getVisibility());
        // Tapping the row must clear its own point, the app-wide unread answers and the mine
        // page's red point before the detail screen is checked.
        item.findViewById(R.id.response_item).performClick();
        assertEquals(View.GONE, point.getVisibility());
        assertTrue(CarMasterApplication.getUnreadEntity().getMy_answer().isEmpty());
        assertEquals(View.GONE, page.findViewById(R.id.red_point_answer).getVisibility());
        next(answers, ResponseDetailActivity.class);

        // A pull by hand: down at y 10, moves to 40 and to 70 percent of the layout height,
        // release at 0, at times 0 to 3 ms. The refresh shows as a list request without start,
        // which the next-page request carried.
        View ptr = answers.findViewById(R.id.ptr_layout);
        float[] ys = {10, 40, ptr.getHeight() * 0.7f, 0};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) { // pull down
            ptr.dispatchTouchEvent(obtain(0, i, actions[i], 100, ys[i], 0));
        }
        waitFor("the refresh", () -> !StubServer.lastRequest("/answer/user").containsKey("start"));

        // With the server failing, reopened answers come from the cache with the same twelve rows,
        // while followed questions, not opened in this test, show 没找到内容 (nothing found) in the
        // error view.
        StubServer.setFailing(true);
        page.findViewById(R.id.ll_my_response).performClick();
        waitForRows(next(activity, ResponseMineActivity.class), 12 + 1);
        page.findViewById(R.id.ll_my_focus).performClick();
        View error = next(activity, ResponseMineActivity.class).findViewById(R.id.error_view);
        waitFor("the error view", () -> shows(error, "没找到内容"));
    }
}
