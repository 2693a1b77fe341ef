/*
 * Checks what a launch shows. A first start without an intent shows a notice and then the demo
 * song. A plain start after a song was shared in brings that song back as the only library entry.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshProcess() {
        // The selected song is static, so it is cleared before each test.
        SongbookActivity.selectedSongItem = null;
    }

    @Test
    public void firstStartShowsNoticeAndDemoSong() {
        // Built without TestKit.start so that the notice is still open to inspect.
        SongbookActivity activity = Robolectric.buildActivity(SongbookActivity.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();

        assertEquals("iSongwriter", activity.getActionBar().getTitle());
        assertEquals(1, TestKit.drawer(activity).getAdapter().getCount());
        SongItem shown = (SongItem) TestKit.drawer(activity).getAdapter().getItem(0);
        assertEquals("iSongwriter", shown.getTitle());
        SBMidiFile midi = TestKit.songView(activity).getMidiFile();
        assertTrue(midi.getNotes().size() > 0);
        assertTrue(midi.getChords().size() > 0);
        assertTrue(midi.getLyricsNotes().size() > 0);
    }

    @Test
    public void nextStartBringsBackTheLastSong() throws Exception {
        Uri uri = Uri.fromFile(TestKit.triads("Blue Moon.mid"));
        // Sharing a file imports it, and the title is the file name without .mid.
        SongbookActivity first = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals("Blue Moon", first.getActionBar().getTitle());

        // The second start carries no song, so the title comes from the earlier import.
        SongbookActivity next = TestKit.start();
        assertNotNull(TestKit.songView(next));
        assertEquals("Blue Moon", next.getActionBar().getTitle());
        assertEquals(1, TestKit.drawer(next).getAdapter().getCount());
    }
}
