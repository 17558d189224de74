/*
 * Checks that a plain launch brings the experts, categories and settings down from the stub server
 * and shows them on MainActivity.
 */
package com.ixvofen.askteacher;

import com.ixvofen.askteacher.activity.MainActivity;
import com.ixvofen.askteacher.entity.QuestionType;
import com.ixvofen.askteacher.libs.view.HorizontalListView;
import com.ixvofen.askteacher.utils.SettingHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts, syncs with the server and shows its home screen. */
public class LaunchTest extends AppTestBase {

    @Test
    public void homeScreenShowsWhatTheServerGaveAtLaunch() {
        MainActivity activity = launch();

        HorizontalListView masters = (HorizontalListView) activity.findViewById(R.id.HorizontalListView);
        assertEquals(3, masters.getAdapter().getCount());
        for (String name : new String[] {"王师傅", "李工", "张经理"}) {
            assertTrue(name, shows(masters, name));
        }
        assertTrue(shows(activity.getWindow().getDecorView(), "购车置业"));

        // Copying keySet into a list checks order as well as content: eight top-level categories
        // in id order. The flat map holds 24 entries, top-level and child ids together, so child 1
        // of category 8 is also reachable under id 802.
        Map<Integer, QuestionType> nest = CarMasterApplication.getInstance().getNest();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), new ArrayList<Integer>(nest.keySet()));
        assertEquals("购车置业", nest.get(1).getName());
        Map<Integer, QuestionType> flat = CarMasterApplication.getInstance().getFlat();
        assertEquals(24, flat.size());
        assertEquals("购车置业", flat.get(1).getName());
        assertEquals(nest.get(8).getChildren().get(1).getName(), flat.get(802).getName());

        // Settings are stored in the app's preferences at launch; find_school is expected to hold
        // an http link.
        assertTrue(SettingHelper.getSharedPreferences(activity, "find_school", "").startsWith("http://"));
    }
}
