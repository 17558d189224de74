package com.ixvofen.askteacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvofen.askteacher.activity.MainActivity;
import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.entity.UserEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the stub server (reached through stubs/hosts, as the app reaches it) and
 * clears the app's static state afterwards, because Robolectric keeps classes loaded between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    @After
    public void clearStatics() throws Exception {
        ImageLoader.getInstance().destroy();
        setStatic("com.ixvofen.askteacher.database.DatabaseHelper", "dbHelper", null);
        setStatic("com.ixvofen.askteacher.database.DatabaseManager", "dbManager", null);
        setStatic("com.ixvofen.askteacher.database.DraftDBManager", "singleton", null);
        setStatic("com.ixvofen.askteacher.CarMasterApplication", "account", null);
        setStatic("com.ixvofen.askteacher.CarMasterApplication", "unreadEntity", null);
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Pumps the main looper (where loopj delivers replies) until the condition holds. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets replies that are already on their way arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Signs a seed user in as the sign-in page does: the server's account stored on this device. */
    public static UserEntity signIn(String uid) {
        JSONObject user = StubServer.login("seed", uid, null);
        UserEntity account = JSON.parseObject(user.toJSONString(), UserEntity.class);
        AccountDBTask.addOrUpdateAccount(account);
        CarMasterApplication.updateAccount();
        return CarMasterApplication.getAccount();
    }

    /** The app's start: MainActivity, after its launch sync has come back. */
    public static MainActivity launch() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the launch sync", new Condition() {
            public boolean holds() {
                return StubServer.lastRequest("/user/car_master") != null
                        && !CarMasterApplication.getInstance().getNest().isEmpty();
            }
        });
        settle();
        return activity;
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Whether some visible TextView under the view shows the text. */
    public static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
