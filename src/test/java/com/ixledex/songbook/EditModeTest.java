/*
 * Drives the song drawer's edit mode through the left header button. The first click switches the
 * list to multiple choice, and row checkboxes then mark songs or tags. The second click deletes
 * the marked items through StorageAgent and refreshes both the list and the library. Each test
 * seeds the library through TestKit before starting the activity. The static selected song is
 * cleared in setup so a song picked in one test is not on screen in the next.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

    /**
     * The shared StorageAgent instance is read back after the UI acts, so assertions check what
     * was stored, not only what the list shows.
     */
    private final StorageAgent agent = StorageAgent.getInstance();

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    private SongbookActivity startWith(String... titles) throws Exception {
        for (String title : titles)
            TestKit.song(title);
        return TestKit.start();
    }

    /**
     * Builds the row with no recycled view and clicks its checkbox, so the adapter's own click
     * handling decides whether the box ends up checked; the box is returned for inspection.
     */
    private static CheckBox check(ListView list, int position) {
        CheckBox box = (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.accessory);
        box.performClick();
        return box;
    }

    private static void left(SongbookActivity activity) {
        activity.findViewById(R.id.list_header_left).performClick();
        TestKit.idle();
    }

    /**
     * Collects library titles in the order getLibrary(true) returns them, which the assertions
     * expect to be sorted by title.
     */
    private List<String> library() {
        List<String> titles = new ArrayList<>();
        for (SongItem song : agent.getLibrary(true))
            titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void checkedSongsAreDeletedButNotTheOneOnScreen() throws Exception {
        SongbookActivity activity = startWith("Apple", "banana", "cherry", "date");
        ListView list = TestKit.drawer(activity);

        left(activity);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        // Row 0 is Apple, the song on screen. Its box stays visible but refuses the check, and a
        // toast explains why.
        CheckBox shown = check(list, 0);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertFalse(shown.isChecked());
        assertEquals(activity.getString(R.string.nodelete), ShadowToast.getTextOfLatestToast());
        check(list, 1);
        check(list, 2);
        check(list, 3);
        // Clicking row 3 a second time unchecks date, so only banana and cherry are marked when
        // edit mode ends.
        check(list, 3);

        left(activity);
        // Apple survives because it was never checked and date survives because it was unchecked
        // again; the drawer shrinks to the same two rows.
        assertEquals(List.of("Apple", "date"), library());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Apple", activity.getActionBar().getTitle());
    }

    @Test
    public void checkedTagsAreDeleted() throws Exception {
        SongbookActivity activity = startWith("Apple");
        agent.addList("Jazz");
        agent.addList("Rock");
        ((Spinner) activity.findViewById(R.id.list_header_spinner)).setSelection(2);
        TestKit.idle();
        ListView list = TestKit.drawer(activity);

        left(activity);
        check(list, 0);
        left(activity);
        // Only the checked tag is removed, leaving Rock as the single list in storage and in the
        // drawer.
        assertEquals(1, agent.getList().size());
        assertEquals("Rock", agent.getList().get(0).getTitle());
        assertEquals(1, list.getAdapter().getCount());
    }
}
