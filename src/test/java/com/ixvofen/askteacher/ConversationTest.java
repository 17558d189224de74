/*
 * Robolectric tests for the conversation under an answer, opened from its question's detail page.
 * They cover loading it after a failure, sending text and pictures, and opening pictures in the
 * gallery. The stub server supplies three seeded messages and stores sent messages and media, so
 * the tests read back exactly what was posted. Pictures are uploaded through a bound
 * PostImageService that runs inside the test.
 */
package com.ixvofen.askteacher;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvofen.askteacher.activity.ResponseDetailActivity;
import com.ixvofen.askteacher.gallery.GalleryAnimationActivity;
import com.ixvofen.askteacher.service.PostImageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static com.ixvofen.askteacher.QuestionDetailTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The conversation of an answer: text, pictures, gallery. */
public class ConversationTest extends AppTestBase {

    /** The asker opens answer 1's conversation from its question's detail. */
    static ResponseDetailActivity open(boolean failing) {
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to PostImageService gets the binder of a real Robolectric instance, so picture
        // uploads run in the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PostImageService.class),
                Robolectric.setupService(PostImageService.class).onBind(null));
        Activity detail = QuestionDetailTest.open("4", R.id.button_upkeepcar, "首保", false);
        ListView answers = detail.findViewById(R.id.listview);
        // More than one child means the row at index 1, the answer's row, is laid out and can be
        // clicked.
        waitFor("the answer", () -> answers.getChildCount() > 1);
        // Failure is switched on only after the detail has loaded, so only the conversation's own
        // requests are affected.
        StubServer.setFailing(failing);
        answers.getChildAt(1).findViewById(R.id.response_item).performClick();
        ResponseDetailActivity chat = next(detail, ResponseDetailActivity.class);
        // A failing open returns at once; otherwise the list must hold the conversation's three
        // messages.
        waitFor("the conversation", () -> failing || list(chat).getCount() == 3);
        return chat;
    }

    static ListView list(Activity chat) {
        return chat.findViewById(R.id.listview);
    }

    static boolean onTheRight(View row) {
        View avatar = row.findViewById(R.id.avatar);
        // getRules holds 0 for a rule that is not set, so a non-zero ALIGN_PARENT_RIGHT means the
        // avatar sits on the right.
        return ((RelativeLayout.LayoutParams) avatar.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    /** Sends a 600x300 picture from the album; answers its media id. */
    static String sendPicture(ResponseDetailActivity chat) throws Exception {
        File file = new File(chat.getCacheDir(), "album.png");
        // A 600x300 picture is used so the sent media tag can be checked for those exact sizes.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        chat.findViewById(R.id.button_image).performClick();
        // Idling the main looper lets the picture source dialog show before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View album = QuestionDetailTest.find(QuestionDetailTest.dialog(), "相册");
        ((ListView) album.getParent()).performItemClick(album, 1, 1);
        Intent pick = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload and send add the picture as the fourth row.
        waitFor("the picture", () -> list(chat).getCount() == 4);
        // The fourth message stored for answer 1 must be exactly a media tag with a numeric id and
        // width 600, height 300.
        String sent = StubServer.messages(1).get(3).getString("content");
        Matcher media = Pattern.compile("<media id=\"(\\d+)\" width=\"600\" height=\"300\">").matcher(sent);
        assertTrue(sent, media.matches());
        // The server's bytes for that id must equal the album file.
        assertArrayEquals(Files.readAllBytes(file.toPath()), StubServer.media(media.group(1)));
        return media.group(1);
    }

    @Test
    public void theConversationLoadsOnPullAfterAFailure() {
        ResponseDetailActivity chat = open(true);
        View error = chat.findViewById(R.id.error_view);
        // A failed load leaves the list empty and shows the error view with 没找到内容.
        waitFor("the error view", () -> shows(error, "没找到内容"));
        StubServer.setFailing(false);
        // Pulling to refresh loads again now that the server answers, and the error view is
        // hidden.
        QuestionDetailTest.pull(chat);
        ListView list = list(chat);
        waitFor("the conversation", () -> list.getCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(shows(row(list, 0), "3000到5000公里") && shows(row(list, 2), "不影响质保"));
        // Rows 0 and 2 have their avatar on the right; row 1 has it on the left.
        assertTrue(onTheRight(row(list, 0)) && onTheRight(row(list, 2)));
        assertTrue(shows(row(list, 1), "一定要回4S店") && !onTheRight(row(list, 1)));
    }

    @Test
    public void aTextIsSent() {
        ResponseDetailActivity chat = open(false);
        EditText input = (EditText) chat.findViewById(R.id.et_content);
        // Text of only spaces counts as empty and shows message_answer_cant_none.
        input.setText("  ");
        chat.findViewById(R.id.button_send).performClick();
        assertEquals(chat.getString(R.string.message_answer_cant_none), getTextOfLatestToast());
        input.setText("好的，谢谢");
        chat.findViewById(R.id.button_send).performClick();
        waitFor("the text", () -> list(chat).getCount() == 4);
        assertEquals("好的，谢谢", StubServer.messages(1).get(3).getString("content"));
        // The sent text becomes row 3 with its avatar on the left.
        assertTrue(shows(row(list(chat), 3), "好的，谢谢") && !onTheRight(row(list(chat), 3)));
    }

    @Test
    public void aPictureIsUploadedAndSent() throws Exception {
        ResponseDetailActivity chat = open(false);
        sendPicture(chat);
        ImageView image = row(list(chat), 3).findViewById(R.id.iv_photo);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The 600x300 picture is shown at 346x173, keeping its 2:1 ratio.
        assertEquals(346, image.getLayoutParams().width);
        assertEquals(173, image.getLayoutParams().height);
    }

    @Test
    public void tappingAPictureOpensTheGallery() throws Exception {
        ResponseDetailActivity chat = open(false);
        String id = sendPicture(chat);
        ListView list = list(chat);
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_photo).performClick();
        Activity gallery = next(chat, GalleryAnimationActivity.class);
        // The gallery gets the show_image URL built from the media id.
        assertEquals("http://service.example/media/show_image/" + id,
                gallery.getIntent().getStringArrayListExtra("urls").get(0));
        ImageView page = (ImageView) ((ViewPager) gallery.findViewById(R.id.pager)).getChildAt(0);
        // The pager's first page shows the image once it has loaded.
        waitFor("the picture", () -> page.getDrawable() != null);

        String url = "http://service.example/media/show_image/" + id;
        ((EditText) chat.findViewById(R.id.et_content)).setText("<img>" + url);
        chat.findViewById(R.id.button_send).performClick();
        waitFor("the image message", () -> list.getCount() == 5);
        row(list, 4).findViewById(R.id.iv_photo).performClick();
        assertEquals(url, next(chat, GalleryAnimationActivity.class).getIntent().getStringArrayListExtra("urls").get(0));
    }
}
