/*
 * Tests that a push broadcast carrying the SDK's action reaches PushReceiver, which updates the
 * unread red points, posts a notification and acknowledges receipt. The push helper sends the
 * broadcast and runs the main looper so the receiver handles it at once. It then checks the
 * receipt recorded by PushManager.sendFeedbackMessage. The askcar helper builds the JSON payload,
 * and tap opens whatever activity the posted notification's content intent names.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.ixvofen.askteacher.activity.MainActivity;
import com.ixvofen.askteacher.activity.QuestionDetailActivity;
import com.ixvofen.askteacher.activity.ResponseDetailActivity;
import com.ixvofen.askteacher.receiver.PushReceiver;
import com.ixvofen.askteacher.support.settinghelper.SharedPreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, delivered as the push SDK does, to the manifest's PushReceiver. */
public class PushReceiverTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the push and checks that its receipt went back to the SDK. */
    private void push(String payload) throws Exception {
        // A nanoTime task id differs on each push, so a receipt left over from an earlier push
        // cannot satisfy the check below.
        String taskid = String.valueOf(System.nanoTime());
        app.sendBroadcast(new Intent("com.igexin.sdk.action.askteacher").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes("UTF-8"))
                .putExtra("taskid", taskid).putExtra("messageid", "m1"));
        // The broadcast is handled on the main looper; idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // The receipt has the form "taskid,messageid,actionid"; the receiver must report action
        // 90001 for this task and message "m1".
        assertEquals(taskid + ",m1,90001", PushManager.lastFeedback());
    }

    /**
     * For example, askcar("QUESTION", 2) yields type "QUESTION", id 2 and an unread block whose
     * my_answer list is [2]. The same id is therefore the item id and the only unread answer.
     */
    private String askcar(String type, int id) {
        return "{\"askcar\":{\"type\":\"" + type + "\",\"id\":" + id + ",\"title\":\"有新的回复\","
                + "\"unread\":{\"my_question\":[],\"my_answer\":[" + id + "],\"my_follow\":[]}}}";
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the posted notification: starts its activity and waits for the text to show. */
    private void tap(Class<? extends Activity> type, String text) {
        // Only the first notification is checked, so each test expects its own push to be the
        // first one posted.
        Notification n = notifications().getAllNotifications().get(0);
        // The PendingIntent's saved intent is read without firing it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with that exact intent, so it gets the same extras a real tap
        // would deliver.
        final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(text, new Condition() {
            public boolean holds() {
                return shows(activity.getWindow().getDecorView(), text);
            }
        });
    }

    @Test
    public void answerStreamPushSetsRedPointsAndItsNotificationOpensTheAnswer() throws Exception {
        // Checks that the manifest routes this action to PushReceiver; otherwise push() would
        // reach no receiver.
        assertEquals(PushReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.igexin.sdk.action.askteacher").setPackage(app.getPackageName()), 0)
                .get(0).activityInfo.name);
        signIn("4");
        MainActivity main = launch();
        main.findViewById(R.id.tab_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View answerPoint = main.findViewById(R.id.red_point_answer);
        assertEquals(View.GONE, answerPoint.getVisibility());

        push(askcar("ANSWER_STREAM", 1));
        // One push must update the in-memory unread entity, the "red_point" preference and the
        // visible red point, with no relaunch.
        assertEquals(Arrays.asList(1), CarMasterApplication.getUnreadEntity().getMy_answer());
        assertTrue(SharedPreferenceHelper.getSharedPreferences(app, "red_point", "").contains("\"my_answer\":[1]"));
        assertEquals(View.VISIBLE, answerPoint.getVisibility());
        // The payload's my_question list is empty, so only the answer point turns on.
        assertEquals(View.GONE, main.findViewById(R.id.red_point_question).getVisibility());
        assertEquals("有新的回复", shadowOf(notifications().getAllNotifications().get(0)).getContentText());
        tap(ResponseDetailActivity.class, "首保建议回4S店");
    }

    @Test
    public void questionPushNotificationOpensTheQuestion() throws Exception {
        launch();
        push(askcar("QUESTION", 2));
        tap(QuestionDetailActivity.class, "液压挺柱");
    }

    @Test
    public void otherTypesAndNonJsonPayloadsPostNothing() throws Exception {
        launch();
        // A payload that is not JSON leaves the "red_point" preference at its default "". The
        // receipt is still checked inside push().
        push("not json");
        assertEquals("", SharedPreferenceHelper.getSharedPreferences(app, "red_point", ""));
        push(askcar("EXPERT_ADMIT", 3));
        // An EXPERT_ADMIT push is acknowledged but posts no notification.
        assertEquals(0, notifications().size());
    }
}
