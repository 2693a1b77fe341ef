/*
 * Drives the drawer's tag screens on songs imported before start, with the header spinner switched
 * to its tag view. On the tag list, the right header button asks for a new tag name. Inside a tag
 * it offers options: 0 opens a checklist of songs, 1 starts picking songs to remove, and 2 renames
 * the tag. Membership is read back from StorageAgent.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    private final StorageAgent agent = StorageAgent.getInstance();
    private SongbookActivity activity;
    private ListView list;

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    private void startWith(String... titles) throws Exception {
        for (String title : titles)
            TestKit.song(title);
        activity = TestKit.start();
        list = TestKit.drawer(activity);
        ((Spinner) activity.findViewById(R.id.list_header_spinner)).setSelection(2);
        TestKit.idle();
    }

    private AlertDialog right() {
        activity.findViewById(R.id.list_header_right).performClick();
        TestKit.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog option(int which) {
        shadowOf(right()).clickOnItem(which);
        TestKit.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        ok(dialog);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
    }

    /**
     * Each click toggles one song in the checklist, and OK then applies the result.
     */
    private void choose(int... positions) {
        AlertDialog dialog = option(0);
        for (int position : positions)
            shadowOf(dialog).clickOnItem(position);
        ok(dialog);
    }

    private List<String> songsIn(long tag) {
        List<String> titles = new ArrayList<>();
        for (SongItem song : agent.getListItems(tag))
            titles.add(song.getTitle());
        return titles;
    }

    @Test
    public void newTagGetsSongsLosesOneAndIsRenamed() throws Exception {
        startWith("Apple", "banana", "cherry");
        type(right(), "Jazz");
        assertEquals("Jazz", ((ListItem) list.getAdapter().getItem(0)).getTitle());
        long tag = agent.getList().get(0).getListId();

        // Opens the tag at row 0, after which the list shows that tag's songs.
        list.performItemClick(null, 0, 0);
        TestKit.idle();
        // Checks Apple and cherry, which are positions 0 and 2 in title order.
        choose(0, 2);
        assertEquals(List.of("Apple", "cherry"), songsIn(tag));
        assertEquals(2, list.getAdapter().getCount());

        option(1);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.accessory)).performClick();
        right();
        assertEquals(List.of("Apple"), songsIn(tag));
        assertEquals(1, list.getAdapter().getCount());

        type(option(2), "Blues");
        assertEquals("Blues", agent.getList().get(0).getTitle());
        assertEquals("Tags > Blues", ((Spinner) activity.findViewById(R.id.list_header_spinner)).getSelectedItem());
    }

    @Test
    public void addSongsDialogStartsFromTheTagsSongsAndTakesOutUnchecked() throws Exception {
        startWith("Apple", "banana", "cherry");
        long tag = agent.addList("Jazz");
        agent.addListItem(agent.getLibrary(true).get(0).getSongId(), tag);
        // Entering an existing name again still leaves a single tag in the list.
        type(right(), "Jazz");
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        TestKit.idle();
        // The checklist starts with Apple ticked, so clicking 0 unticks it and clicking 1 ticks
        // banana.
        choose(0, 1);
        assertEquals(List.of("banana"), songsIn(tag));
        // Now banana is ticked, so clicking 1 unticks it and clicking 2 ticks cherry.
        choose(1, 2);
        assertEquals(List.of("cherry"), songsIn(tag));
    }
}
