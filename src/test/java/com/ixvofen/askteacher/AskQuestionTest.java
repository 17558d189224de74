/*
 * Robolectric tests for asking a question. They cover opening the form from the home screen's
 * category dialog and keeping an unsent question as a draft. They also check that
 * SendQuestionService posts the question to the stub server, or reopens the form when that fails,
 * and that "my questions" loads from the server and then from the cache. The helpers drive each
 * step as a user and the system would: clicking views, delivering activity results, and building
 * the activities and services that the app started.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvofen.askteacher.activity.MainActivity;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.activity.QuestionMineActivity;
import com.ixvofen.askteacher.activity.TroubleInputActivity;
import com.ixvofen.askteacher.database.DraftDBManager;
import com.ixvofen.askteacher.entity.QuestionEntity;
import com.ixvofen.askteacher.fragment.ConvertUriToCachePathAsyncTaskFragment;
import com.ixvofen.askteacher.service.SendQuestionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Asking a question, drafts, and "my questions". */
public class AskQuestionTest extends AppTestBase {
    /**
     * Bytes of the picture the album returns in fill; the form's copy and the server's stored
     * upload are compared against them byte for byte.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
    /**
     * Its shadow records the activities and services started through the application context, such
     * as those started by the service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The home screen's ask_question, then a category in the dialog. */
    private static ActivityController<TroubleInputActivity> ask(MainActivity home, int category) {
        home.findViewById(R.id.ask_question).performClick();
        // category is a button id in the category dialog; R.id.buycar is sent as category "1" and
        // R.id.fixcar as question type "4".
        ShadowDialog.getLatestDialog().findViewById(category).performClick();
        // The form is built from the intent the home screen started, and setup runs it to resumed;
        // the controller is returned so a test can destroy it later.
        return Robolectric.buildActivity(TroubleInputActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Types the description and picks a PNG from the album (the second choice of the picture dialog). */
    private void fill(final TroubleInputActivity form, String text) throws Exception {
        text(form).setText(text);
        form.findViewById(R.id.iv_picture).performClick();
        // Position 1 is the second entry of the picture dialog's list, the album.
        listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        File png = new File(app.getCacheDir(), "pick.png");
        Files.write(png.toPath(), PNG);
        // The PNG file's Uri is delivered to onActivityResult as the result of the picker intent
        // the dialog started.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // The form copies the picked Uri in a ConvertUriToCachePathAsyncTaskFragment; once that
        // fragment is gone the copy is done, so the draft and the send see its path.
        waitFor("the picture's copy", () -> form.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ConvertUriToCachePathAsyncTaskFragment));
    }

    /**
     * Depth-first search for the first ListView under view, checking children before the view
     * itself; null when there is none.
     */
    private static ListView listIn(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    private static EditText text(Activity form) {
        return form.findViewById(R.id.et_description);
    }

    /** Sends the form and runs the service it started. */
    private SendQuestionService send(TroubleInputActivity form) {
        // The click only starts the service; the started intent is built into a real service,
        // which gets one onStartCommand with flags 0 and start id 1.
        form.findViewById(R.id.button_send).performClick();
        return Robolectric.buildService(SendQuestionService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1).get();
    }

    private Intent started(String what) {
        final Intent[] next = new Intent[1];
        // waitFor pumps the looper until an activity start is recorded; the one-element array
        // carries the intent out of the lambda, which can only capture effectively final locals.
        waitFor(what, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void askQuestionOpensTheFormOfTheChosenCategory() {
        MainActivity home = launch();
        home.findViewById(R.id.ask_question).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "问题分类"));
        dialog.findViewById(R.id.fixcar).performClick();
        // Choosing a category closes the dialog before the form starts.
        assertFalse(dialog.isShowing());
        TroubleInputActivity form = next(home, TroubleInputActivity.class);
        assertEquals("4", form.getIntent().getStringExtra("question_type"));
        // The subtitle is the name at index 4 of the flat category list, matching question type
        // "4".
        assertEquals(CarMasterApplication.getInstance().getFlat().get(4).getName(),
                ((Toolbar) form.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void formKeepsADraftAndHandsTheQuestionToTheService() throws Exception {
        MainActivity home = launch();
        ActivityController<TroubleInputActivity> controller = ask(home, R.id.buycar);
        TroubleInputActivity form = controller.get();
        // An empty description only shows a toast; no service is started.
        form.findViewById(R.id.button_send).performClick();
        assertEquals("问题描述不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        fill(form, "刹车有异响怎么办");
        // Destroying the filled form must store its text and picture as a draft.
        controller.pause().stop().destroy();

        // Opening the same category again restores that draft and says so in a toast.
        form = ask(home, R.id.buycar).get();
        assertEquals("已恢复上次未发送的内容", ShadowToast.getTextOfLatestToast());
        assertEquals("刹车有异响怎么办", text(form).getText().toString());
        form.findViewById(R.id.button_send).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("刹车有异响怎么办", sent.getStringExtra("description"));
        assertEquals("1", sent.getStringExtra("category"));
        // draft_id is the row id of the draft stored under category "1".
        assertEquals(DraftDBManager.getInstance().getQuestion("1").getId(), sent.getIntExtra("draft_id", 0));
        String path = sent.getStringExtra("image_path");
        assertArrayEquals(PNG, Files.readAllBytes(new File(path.replace("file://", "")).toPath()));
        assertTrue(form.isFinishing());
    }

    @Test
    public void serviceSendsTheQuestionAndOpensMyQuestionsOrTheFormAgain() throws Exception {
        MainActivity home = launch();
        TroubleInputActivity form = ask(home, R.id.buycar).get();
        fill(form, "轮胎多久换一次");
        // Without a signed-in account, the service refuses with a sign-in toast instead of
        // posting.
        send(form);
        waitFor("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

        signIn("4");
        SendQuestionService service = send(ask(home, R.id.buycar).get());
        // After a successful post the service opens my questions and stops itself.
        Intent mine = started("my questions");
        assertEquals(QuestionMineActivity.class.getName(), mine.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The attachment field of /question/add holds a media id, and the stub server's bytes for
        // that id equal PNG.
        assertArrayEquals(PNG, StubServer.media(StubServer.lastRequest("/question/add").get("attachment")));
        // The category "1" draft is deleted once the question is sent.
        assertNull(DraftDBManager.getInstance().getQuestion("1"));
        final QuestionMineActivity list = Robolectric.buildActivity(QuestionMineActivity.class, mine).setup().get();
        waitFor("the new question", () -> shows(list.findViewById(R.id.listview), "轮胎多久换一次"));

        // With the server failing, this text-only question under fixcar comes back as a reopened
        // form with a retry toast.
        StubServer.setFailing(true);
        form = ask(home, R.id.fixcar).get();
        text(form).setText("发动机抖动");
        send(form);
        Intent again = started("the form again");
        assertEquals(TroubleInputActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("发送失败，请重试", ShadowToast.getTextOfLatestToast());
        form = Robolectric.buildActivity(TroubleInputActivity.class, again).setup().get();
        // The reopened form still holds the text that failed to send.
        assertEquals("发动机抖动", text(form).getText().toString());
    }

    @Test
    public void myQuestionsComeFromTheServerThenFromTheCacheAndOpenTheDetail() {
        signIn("4");
        MainActivity home = launch();
        // Switches to the mine tab and lets its requests finish before opening my questions.
        home.findViewById(R.id.tab_mine).performClick();
        settle();
        home.findViewById(R.id.ll_my_question).performClick();
        final ListView list = (ListView) next(home, QuestionMineActivity.class).findViewById(R.id.listview);
        // User 4's five questions come from the server.
        waitFor("my questions", () -> list.getAdapter().getCount() == 5 && shows(list, "高速上错过出口可以倒车吗"));

        // With the server failing, the second list still has the five questions, so they come from
        // the cache of the first load.
        StubServer.setFailing(true);
        home.findViewById(R.id.ll_my_question).performClick();
        QuestionMineActivity mine = next(home, QuestionMineActivity.class);
        ListView cached = (ListView) mine.findViewById(R.id.listview);
        assertEquals(5, cached.getAdapter().getCount());
        cached.performItemClick(null, 1, 1);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping position 1 opens the detail with that item's id as questionId.
        assertEquals(((QuestionEntity) cached.getAdapter().getItem(1)).getId(),
                detail.getIntExtra("questionId", 0));
    }
}
