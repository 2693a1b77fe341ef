/*
 * Edits the shown song through the file info dialog opened from the info menu item and checks what
 * StorageAgent stores afterward. The title and artist fields, the tag list rows and the add-tag
 * field all act on one pending state. Only the positive button writes that state to the song and
 * to its tag lists. Setup imports and shows one song by ACTION_SEND, so
 * SongbookActivity.selectedSongItem names the song being edited. The dialog is looked up under the
 * fileinfo tag, which also lets it be found again after the activity is recreated.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    private SongbookActivity activity;

    @Before
    public void startWithSong() throws Exception {
        SongbookActivity.selectedSongItem = null;
        Uri song = Uri.fromFile(TestKit.triads("Blue Moon.mid"));
        activity = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, song));
    }

    private AlertDialog openInfo() {
        return TestKit.dialog(activity, R.id.item_info, "fileinfo");
    }

    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /**
     * Types the name into the add-tag field and presses the add button, the same path a user
     * takes.
     */
    private static void addTag(AlertDialog dialog, String name) {
        type(dialog, R.id.add_tag, name);
        dialog.findViewById(R.id.add_btn).performClick();
    }

    /**
     * Reads the tag titles stored for the shown song, in the order StorageAgent returns them.
     */
    private static List<String> tagsOfSong() {
        return StorageAgent.getInstance().getListBySongId(SongbookActivity.selectedSongItem.getSongId())
                .stream().map(ListItem::getTitle).collect(Collectors.toList());
    }

    @Test
    public void savesTitleArtistAndNewTag() {
        AlertDialog dialog = openInfo();
        type(dialog, R.id.title, "Moon River");
        type(dialog, R.id.artist, "Mancini");
        // The spaces around the name are trimmed, because the saved tag reads plain Jazz.
        addTag(dialog, " Jazz ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();

        SongItem saved = StorageAgent.getInstance().getLibrary(true).get(0);
        assertEquals("Moon River", saved.getTitle());
        assertEquals("Mancini", saved.getArtist());
        // Saving also updates the action bar title to the new song title.
        assertEquals("Moon River", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("Jazz"), tagsOfSong());
    }

    @Test
    public void infoComesBackWhenTheActivityIsRecreatedAndSavesThere() {
        openInfo();
        // The dialog opened before recreation must be restored in the new activity. Saving there
        // must still update that activity's title.
        activity = TestKit.recreate();
        AlertDialog dialog = TestKit.dialog(activity, "fileinfo");
        type(dialog, R.id.title, "Moon River");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
        assertEquals("Moon River", activity.getActionBar().getTitle());
    }

    @Test
    public void rowsToggleTagsAndExistingOrEmptyNamesAddNoTag() {
        StorageAgent agent = StorageAgent.getInstance();
        // Only Pop is attached to the song; Rock and Soul exist as tags but are not on it.
        agent.addListItem(SongbookActivity.selectedSongItem.getSongId(), agent.addList("Pop"));
        agent.addList("Rock");
        agent.addList("Soul");
        AlertDialog dialog = openInfo();
        ListView list = (ListView) dialog.findViewById(R.id.list_tags);
        // Clicking rows 0 and 1 toggles Pop off and Rock on.
        for (int row : new int[] {0, 1})
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Soul already exists, so adding it attaches the existing tag instead of creating another
        // one. A blank name adds nothing.
        addTag(dialog, "Soul");
        addTag(dialog, "   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();

        assertEquals(Arrays.asList("Rock", "Soul"), tagsOfSong());
        // The tag count stays at 3, proving neither add created a new list.
        assertEquals(3, agent.getList().size());
    }
}
