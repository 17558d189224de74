/*
 * Drives MainActivity and the screens it opens under Robolectric against the stub server, covering
 * the home screen's city, the category lists, the link buttons and the expert pages. Each test
 * seeds data through StubServer calls or through post, which goes through the server's own HTTP
 * endpoints, then works the app with the AppTestBase helpers launch, next, signIn and waitFor.
 * Results of started activities are handed back by hand with receiveResult, and asynchronous loads
 * are awaited with waitFor instead of fixed delays. StubServer.setFailing and answerNext change
 * the replies for the calls that follow, so the tests that turn failing on switch it back off
 * before expecting a good load.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.ixvofen.askteacher.activity.*;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, from MainActivity against the stub server. */
public class HomeScreenTest extends AppTestBase {

    /**
     * The first launch has only a located city in the default preferences, written as code and
     * name joined by a comma; the app is expected to split it into city_code and city_name.
     * Account 9 is then signed in and the app relaunched with the same city, and the test waits
     * for the /user/update request carrying 021 before checking the label and the server's record
     * for that token.
     */
    @Test
    public void locatedCityIsSavedShownAndGivenToAnAccountWithoutOne() {
        MainActivity first = launchIn("021,上海市");
        waitFor("the city saved", () -> pref(first, "city_name").equals("上海市"));
        assertEquals("021", pref(first, "city_code"));
        String token = signIn("9").getToken();
        MainActivity main = launchIn("021,上海市");
        waitFor("the city sent", () -> "021".equals(StubServer.lastRequest("/user/update").get("city")));
        assertEquals("上海市", text(main, R.id.tv_city));
        assertEquals("021", StubServer.userByToken(token).getString("city"));
    }

    /**
     * Both ways into the city selector are covered, the city label and the toolbar's city action;
     * performIdentifierAction runs that action directly, so no overflow menu has to be opened. Row
     * 2 gives 天津市, then row 1 gives 上海市 and its code 021 in the preferences.
     */
    @Test
    public void chosenCityIsSavedAndShown() {
        MainActivity main = launch();
        main.findViewById(R.id.tv_city).performClick();
        pickCity(main, 2);
        assertEquals("天津市", text(main, R.id.tv_city));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_city, 0);
        pickCity(main, 1);
        assertEquals("上海市", text(main, R.id.tv_city));
        assertEquals("021", pref(main, "city_code"));
    }

    /**
     * A separate seed account adds twelve questions in category 4, enough for a full first page,
     * so the list shows them plus one extra row, the footer, at position 12.
     */
    @Test
    public void categoryListPagesRefreshesAndOpensQuestions() throws Exception {
        String token = StubServer.login("seed", "9", null).getString("token");
        for (int i = 0; i < 12; i++) {
            post("/question/add", token, "category=4&description=q" + i);
        }
        QuestionTypeActivity screen = openCategory(launch(), R.id.button_repaircar);
        assertEquals("修车", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) screen.findViewById(R.id.listview);
        waitCount(list, 12 + 1);

        // With the server failing, the list is scrolled to the footer and an idle scroll state is
        // reported by hand to start the next-page load; the looper is idled first so the selection
        // is applied before the listener runs. The failed load turns the footer into 加载失败 (load
        // failed).
        StubServer.setFailing(true);
        list.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("the failure footer", () -> shows(list, "加载失败"));
        StubServer.setFailing(false);
        // Tapping the footer row at position 12 retries the page; with the server working again
        // one more question arrives and the footer moves to position 13.
        list.performItemClick(null, 12, 0);
        waitCount(list, 13 + 1);

        // Category 401 is added after the first load, so it can only reach the top of category 4's
        // list through a pull-to-refresh.
        post("/question/add", token, "category=401&description=newest");
        PullToRefreshLayout ptr = (PullToRefreshLayout) list.getParent();
        // The gesture is only sent once the initial refresh spinner has stopped and the list sits
        // at its top; otherwise the layout would not take the pull.
        waitFor("the first load's spinner", () -> !ptr.isRefreshing());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // A drag by hand: down at y 5, a short move to 40, a move to 5 pixels above the bottom,
        // release there, each event 50 ms after the last, all at the horizontal centre.
        long t = 0;
        int x = ptr.getWidth() / 2, h = ptr.getHeight();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, h - 5}, {MotionEvent.ACTION_UP, h - 5}}) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, t += 50, e[0], x, e[1], 0));
        }
        // The refresh reloads only the first page, so the count drops from 13 + 1 back to 12 + 1,
        // with the newest question first.
        waitCount(list, 12 + 1);
        assertEquals("newest", ((QuestionEntity) list.getItemAtPosition(0)).getDescription());

        // Opening a question needs an account: the first tap only shows the 请先登录 (please sign in
        // first) toast, and after signIn the same tap starts the detail screen with the category
        // name passed as an extra.
        list.performItemClick(null, 0, 0);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        signIn("9");
        list.performItemClick(null, 0, 0);
        assertEquals("修车", next(screen, QuestionDetailActivity.class).getIntent().getStringExtra("category_name"));
    }

    /**
     * The repair list is loaded once so a cached copy exists; reopened while the server fails, it
     * keeps that one row and shows no 重试 (retry) page.
     */
    @Test
    public void cacheShowsWhenServerFailsElseErrorPageWhoseRetryLoads() {
        MainActivity main = launch();
        waitCount((ListView) openCategory(main, R.id.button_repaircar).findViewById(R.id.listview), 1);
        StubServer.setFailing(true);
        QuestionTypeActivity cached = openCategory(main, R.id.button_repaircar);
        PullToRefreshLayout ptr = (PullToRefreshLayout) cached.findViewById(R.id.ptr_layout);
        waitFor("the failed load", () -> !ptr.isRefreshing());
        assertEquals(1, ((ListView) cached.findViewById(R.id.listview)).getCount());
        assertFalse(shows(cached.getWindow().getDecorView(), "重试"));

        // The rule category was never loaded, so its failed load leaves only the error page with
        // its retry control.
        View page = openCategory(main, R.id.button_rule).getWindow().getDecorView();
        waitFor("the error page", () -> shows(page, "重试"));
        StubServer.setFailing(false);

        // Two replies are queued for /question/list: a refusal with result false, then a body that
        // is not JSON. The insurance list gets the refusal and shows its error page; its retry
        // gets the broken body.
        StubServer.answerNext("/question/list", "{\"result\":false,\"msg\":\"\"}", "oops");
        QuestionTypeActivity refused = openCategory(main, R.id.button_insurancecar);
        PullToRefreshLayout spinner = (PullToRefreshLayout) refused.findViewById(R.id.ptr_layout);
        waitFor("the error page of a refusal", () -> shows(refused.getWindow().getDecorView(), "重试")
                && !spinner.isRefreshing());
        ((ViewGroup) refused.findViewById(R.id.error_view)).getChildAt(3).performClick();
        // Child 3 of error_view is tapped as the retry control; the spinner must start at once and
        // stop again once the broken reply is handled.
        assertTrue(spinner.isRefreshing());
        waitFor("the spinner after a broken reply", () -> !spinner.isRefreshing());
        ((ViewGroup) page.findViewById(R.id.error_view)).getChildAt(3).performClick();
        // After the rule page's own retry, made while the server works again, its list must
        // replace the error page.
        waitFor("the list, no error page", () -> shows(page, "高速上错过出口") && !shows(page, "重试"));
    }

    /**
     * The home links follow server settings set before each launch: a blank find_teacher hides the
     * teacher button while the student button stays, the school button opens its link in an
     * ACTION_VIEW intent, and with find_school and teacher_communication blank as well the next
     * launch hides the whole middle menu.
     */
    @Test
    public void linkButtonsFollowTheSettings() {
        StubServer.setSetting("find_teacher", "");
        MainActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.button_teacher).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_student).getVisibility());
        main.findViewById(R.id.button_school).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://askedu.api.askteacher.example/link/school",
                view.getAction() + " " + view.getDataString());
        StubServer.setSetting("find_school", "");
        StubServer.setSetting("teacher_communication", "");
        assertEquals(View.GONE, launch().findViewById(R.id.menu_medium).getVisibility());
    }

    /**
     * Account 9 becomes an expert with skill "4,+5"; in a form body + encodes a space. With three
     * experts already seeded, the new one is expected at position 3 of the master list.
     */
    @Test
    public void carMasterPageShowsProfileSkillsAndAnswers() throws Exception {
        post("/user/apply_expert", StubServer.login("seed", "9", "新师傅").getString("token"), "title=&skill=4,+5");
        MainActivity main = launch();
        AdapterView<?> masters = (AdapterView<?>) main.findViewById(R.id.HorizontalListView);
        masters.performItemClick(null, 0, 0);
        UserDetailActivity page = next(main, UserDetailActivity.class);
        assertEquals("王师傅", text(page, R.id.nick_name));
        assertEquals("北京永达汽车服务有限公司", text(page, R.id.company));
        assertEquals("北京市", text(page, R.id.city));
        // The avatar is checked by waiting for its image request to reach the server, not through
        // the view.
        waitFor("the avatar", () -> StubServer.lastRequest("/media/show_image/1/300") != null);
        AdapterView<?> grid = (AdapterView<?>) page.findViewById(R.id.grid_view);
        assertTrue(shows(grid, "养车护车") && shows(grid, "修车"));
        ListView answers = (ListView) page.findViewById(R.id.list_view);
        waitCount(answers, 2);
        // Grid item 1 opens that skill's category list, titled 修车; answer row 0 opens its
        // question, id 2.
        grid.performItemClick(null, 1, 1);
        assertEquals("修车", ((Toolbar) next(page, QuestionTypeActivity.class).findViewById(R.id.toolbar)).getTitle());
        answers.performItemClick(null, 0, 0);
        assertEquals(2, next(page, QuestionDetailActivity.class).getIntent().getIntExtra("questionId", 0));

        // The new expert has an empty title, so its company shows 未填写公司名称 (company not filled in);
        // it has no answers, and tapping its skill grid item 1 must start no activity.
        masters.performItemClick(null, 3, 3);
        UserDetailActivity other = next(main, UserDetailActivity.class);
        assertEquals("未填写公司名称", text(other, R.id.company));
        waitFor("no answers", () -> other.findViewById(R.id.tv_no_answer).getVisibility() == View.VISIBLE);
        AdapterView<?> skills = (AdapterView<?>) other.findViewById(R.id.grid_view);
        assertTrue(shows(skills, "修车"));
        skills.performItemClick(null, 1, 1);
        assertNull(shadowOf(other).getNextStartedActivity());

        // An empty /answer/user body must still end the loading state, so the progress view is
        // expected to go.
        StubServer.answerNext("/answer/user", "");
        masters.performItemClick(null, 3, 3);
        UserDetailActivity empty = next(main, UserDetailActivity.class);
        waitFor("the empty reply", () -> empty.findViewById(R.id.ll_progress).getVisibility() == View.GONE);
    }

    /**
     * commit writes synchronously, so the located city is in the default preferences before launch
     * starts the activity.
     */
    private static MainActivity launchIn(String city) {
        PreferenceManager.getDefaultSharedPreferences(CarMasterApplication.getContext()).edit()
                .putString("amap_city", city).commit();
        return launch();
    }

    /**
     * Robolectric does not return activity results by itself, so after the row is tapped the
     * selector's result code and intent are passed back to main with receiveResult.
     */
    private static void pickCity(MainActivity main, int position) {
        FocusCitySelectorNewActivity selector = next(main, FocusCitySelectorNewActivity.class);
        ((ListView) selector.findViewById(R.id.list_view)).performItemClick(null, position, position);
        shadowOf(main).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(),
                shadowOf(selector).getResultIntent());
    }

    private static QuestionTypeActivity openCategory(MainActivity main, int button) {
        main.findViewById(button).performClick();
        return next(main, QuestionTypeActivity.class);
    }

    /**
     * getCount includes any footer row the list carries, so callers add one for it.
     */
    private static void waitCount(ListView list, int count) {
        waitFor(count + " rows", () -> list.getCount() == count);
    }

    /**
     * Reads a string preference through the app's own helper, giving an empty string when unset.
     */
    private static String pref(Activity a, String key) {
        return SharedPreferenceHelper.getSharedPreferences(a, key, "");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Adds data through the server's own endpoints, as another user of it would. */
    private static void post(String path, String token, String form) throws Exception {
        // setDoOutput makes this a POST; the form is written as given, so values must already be
        // form-encoded, and any status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://askedu.api.askteacher.example" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }
}
