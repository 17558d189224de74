/*
 * Covers PersonalInfoActivity and the screens it opens: the account's details, the two-step expert
 * application, followed categories, and followed and own city. Each test signs in a seeded account
 * and opens the info screen from the mine tab, keeping MainActivity in main for later checks.
 * Dialog lists are found by walking the latest dialog's views, rows are tapped by child index, and
 * the done action is invoked directly. Changes are checked on screen, on the in-memory account and
 * on the stub server's user record.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.JSONObject;
import com.ixvofen.askteacher.activity.*;
import com.ixvofen.askteacher.entity.UserEntity;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Personal info, expert registration, followed categories and cities. */
public class PersonalInfoTest extends AppTestBase {

    /**
     * Fixed image bytes, decoded once; pick writes them as the album file and as the camera's
     * output, and the expert test compares them with what the server stored.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Set by open so the expert test can check MainActivity once the application went through.
     */
    private MainActivity main;

    /** From the app's start, signed in: 我的, then the user row. */
    private PersonalInfoActivity open(String uid) {
        signIn(uid);
        main = launch();
        main.findViewById(R.id.tab_mine).performClick();
        settle();
        main.findViewById(R.id.rl_userinfo).performClick();
        return next(main, PersonalInfoActivity.class);
    }

    /**
     * Joins the texts with single spaces, none before the first.
     */
    private static String texts(Activity a, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /**
     * Hands over the child at the same index as the position, which matches only while the list's
     * first visible row is row 0.
     */
    private static void tap(ListView list, int... rows) {
        for (int p : rows) {
            list.performItemClick(list.getChildAt(p), p, p);
        }
    }

    /**
     * Uses the same child index, so it holds only for rows counted from a list scrolled to the
     * top.
     */
    private static boolean checked(ListView list, int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.cb)).isChecked();
    }

    private static CharSequence title(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The list in the latest dialog, once laid out. */
    private static ListView dialogList() {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The list has children only after layout, so it is looked up again once some exist.
        waitFor("the dialog", () -> listIn(root).getChildCount() > 0);
        return listIn(root);
    }

    private static ListView listIn(View v) {
        // Children are searched before the view itself, so the first ListView found depth first is
        // returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    private static JSONObject server() {
        return StubServer.userByToken(CarMasterApplication.getAccount().getToken());
    }

    /**
     * Calls the activity's option handler with a fake done item, skipping the toolbar menu.
     */
    private static void done(Activity a) {
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
    }

    /**
     * Picks the card's picture, way 0 = camera (the system recreates the screen while the camera is open),
     * 1 = album, and waits until it is copied; answers the screen then shown.
     */
    private static RegisterRealName pick(ActivityController<RegisterRealName> screen, int card, int way) throws Exception {
        screen.get().findViewById(card).performClick();
        tap(dialogList(), way);
        Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // For the camera, the controller recreates the activity; the new instance receives the
        // result and is returned to the caller, who must use it from then on.
        RegisterRealName real = way == 0 ? screen.recreate().get() : screen.get();
        File png = new File(real.getCacheDir(), "card.png");
        Files.write(png.toPath(), PNG);
        // When the started intent names an output Uri, the content resolver serves the image bytes
        // for it, since the camera result carries no data.
        Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            shadowOf(real.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(PNG));
        }
        shadowOf(real).receiveResult(asked, Activity.RESULT_OK, way == 0 ? null : new Intent().setData(Uri.fromFile(png)));
        // Waits for the copy step to finish before handing back the screen.
        waitFor("the copied picture", () -> real.getSupportFragmentManager().findFragmentByTag("") == null);
        return real;
    }

    /** Taps the button and waits for the toast, with the loading dialog gone. */
    private static void refused(RegisterRealName real, int button, String message) {
        real.findViewById(button).performClick();
        // The loading dialog is the latest dialog, so the wait also needs it dismissed; the
        // account must still not be an expert after each refusal.
        waitFor(message, () -> message.equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, CarMasterApplication.getAccount().getIs_expert());
    }

    @Test
    public void personalInfoShowsTheAccount() {
        PersonalInfoActivity info = open("1");
        assertEquals("王师傅 北京永达汽车服务有限公司 北京市 已认证 养车护车 修车 北京市", texts(info, R.id.tv_nickname,
                R.id.tv_title, R.id.tv_city, R.id.tv_expert, R.id.tv_skill, R.id.tv_follow_city));
    }

    /**
     * city_code 020 is set before applying and is expected to become the account's city.
     */
    @Test
    public void registersAsExpertWithTheTwoPictures() throws Exception {
        PersonalInfoActivity info = open("4");
        SharedPreferenceHelper.setEditor(info, "city_code", "020");
        info.findViewById(R.id.rl_expert).performClick();
        RegisterProfessorActivity reg = next(info, RegisterProfessorActivity.class);
        assertEquals("专家认证", title(reg));
        // Validation goes in order: the company name is checked before the skills.
        reg.findViewById(R.id.button_next).performClick();
        assertEquals("请输入公司名称", toast());
        ((TextView) reg.findViewById(R.id.et_company_name)).setText("广州车行");
        reg.findViewById(R.id.button_next).performClick();
        assertEquals("请选择擅长领域", toast());

        // The skill dialog lists the eight top-level categories; rows 0 and 2 are ids 1 and 3, the
        // skill saved at the end.
        reg.findViewById(R.id.button_select_skill).performClick();
        ListView list = dialogList();
        assertEquals(8, list.getAdapter().getCount());
        tap(list, 0, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
        View grid = reg.findViewById(R.id.grid_view);
        waitFor("the grid", () -> shows(grid, "购车置业") && shows(grid, "养车护车"));
        // Reopening the dialog must show the earlier choice; cancel leaves it as it was.
        reg.findViewById(R.id.button_select_skill).performClick();
        list = dialogList();
        assertTrue(checked(list, 0) && !checked(list, 1) && checked(list, 2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();

        reg.findViewById(R.id.button_next).performClick();
        // The real-name screen is built by a controller from the started intent so pick can
        // recreate it for the camera.
        ActivityController<RegisterRealName> screen = Robolectric.buildActivity(RegisterRealName.class,
                shadowOf(reg).getNextStartedActivity()).setup();
        RegisterRealName real = screen.get();
        // A refused application through button_jump shows the generic failure toast.
        StubServer.answerNext("/user/apply_expert", "{\"result\":false,\"msg\":\"\"}");
        refused(real, R.id.button_jump, "更新失败，请重试");
        // Done needs both pictures, the ID card first, then the business card.
        real.findViewById(R.id.button_done).performClick();
        assertEquals("请选择身份证照片", toast());
        pick(screen, R.id.iv_id_card, 1);
        real.findViewById(R.id.button_done).performClick();
        assertEquals("请选择名片照片", toast());
        // A camera activity is registered for the capture intent so it can be resolved before the
        // camera row is chosen.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(real.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        real = pick(screen, R.id.iv_business_card, 0);
        // Failures are queued one at a time: the ID card upload, then the business card upload as
        // the second reply, then the application itself, each expected to show the server's
        // message as the toast.
        StubServer.answerNext("/media/upload_image", "{\"result\":false,\"msg\":\"身份证照片太大\"}");
        refused(real, R.id.button_done, "身份证照片太大");
        StubServer.answerNext("/media/upload_image", null, "{\"result\":false,\"msg\":\"名片照片太大\"}");
        refused(real, R.id.button_done, "名片照片太大");
        StubServer.answerNext("/user/apply_expert", "{\"result\":false,\"msg\":\"资料不全\"}");
        refused(real, R.id.button_done, "资料不全");
        // With nothing queued the application goes through and the screen finishes; the uploads
        // must have gone over TLS.
        real.findViewById(R.id.button_done).performClick();
        waitFor("the application", real::isFinishing);
        assertTrue(StubServer.lastOverTls("/media/upload_image"));

        // The second attachment id must hold the uploaded image bytes.
        String[] media = StubServer.lastRequest("/user/apply_expert").get("attachment").split(",");
        assertArrayEquals(PNG, StubServer.media(media[1]));
        // Rows 0 and 2 arrive as skill 1,3; the company becomes the title and the preset code the
        // city, and the main screen then shows the followed-questions row.
        assertEquals("1,3", server().getString("skill"));
        UserEntity account = CarMasterApplication.getAccount();
        assertEquals("1 广州车行 1,3 020", account.getIs_expert() + " " + account.getTitle() + " " + account.getSkill() + " " + account.getCity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_my_focus).getVisibility());
    }

    @Test
    public void followedCategoriesAreSavedHereAndOnTheServer() {
        // Account 2 starts with rows 0, 1 and 3 checked; unchecking all three and saving is
        // refused with a toast and the screen stays open. Rows 4 and 6 then save ids 5 and 7, row
        // index plus one, in the local account at once and on the server later.
        PersonalInfoActivity info = open("2");
        info.findViewById(R.id.rl_follow_category).performClick();
        FocusCategorySelectorActivity sel = next(info, FocusCategorySelectorActivity.class);
        ListView list = (ListView) sel.findViewById(R.id.lv_category_selector);
        assertEquals(8, list.getAdapter().getCount());
        assertTrue(checked(list, 0) && checked(list, 1) && !checked(list, 2) && checked(list, 3));
        tap(list, 0, 1, 3);
        done(sel);
        assertEquals("您还没有关注城市", toast());
        assertFalse(sel.isFinishing());

        tap(list, 4, 6);
        done(sel);
        assertEquals("5,7", CarMasterApplication.getAccount().getFollow_category());
        waitFor("the server", () -> "5,7".equals(server().getString("follow_category")));
    }

    @Test
    public void citiesAreSavedHereAndOnTheServer() {
        // One selector serves both the followed city and the own city, with different titles.
        PersonalInfoActivity info = open("2");
        for (int row : new int[] {R.id.rl_follow_city, R.id.rl_city}) {
            info.findViewById(row).performClick();
            // peek leaves the started intent queued for next, and the kept intent is handed back
            // with the selector's result, since results are not delivered automatically.
            Intent asked = shadowOf(info).peekNextStartedActivityForResult().intent;
            FocusCitySelectorActivity sel = next(info, FocusCitySelectorActivity.class);
            assertEquals(row == R.id.rl_city ? "选择所在城市" : "关注城市", title(sel));
            ListView list = (ListView) sel.findViewById(R.id.list_view);
            assertEquals(40, list.getAdapter().getCount());
            // Row 1 is checked at first; tapping rows 1 and 4 leaves row 4, code 020, as the saved
            // choice for both fields.
            assertTrue(checked(list, 1) && !checked(list, 4));
            tap(list, 1, 4);
            done(sel);
            shadowOf(info).receiveResult(asked, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        }
        UserEntity account = CarMasterApplication.getAccount();
        assertEquals("020 020", account.getFollow_city() + " " + account.getCity());
        assertEquals("广州市 广州市", texts(info, R.id.tv_follow_city, R.id.tv_city));
        waitFor("the server", () -> "020".equals(server().getString("follow_city"))
                && "020".equals(server().getString("city")));
    }
}
