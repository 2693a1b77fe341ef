/*
 * Opens songs handed to the activity by ACTION_VIEW data URIs or ACTION_SEND streams, from both
 * content and file URIs. Each readable source is imported into the library and shown: its title is
 * taken from the URI's last path segment, and it is parsed in the song view. Content URIs are
 * served by the shadow content resolver, so each test can feed a MIDI stream, a stream that
 * throws, or plain text. Failed or missing input imports nothing and leaves an earlier or default
 * song on screen.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    private static List<String> library() {
        List<String> titles = new ArrayList<>();
        for (SongItem song : StorageAgent.getInstance().getLibrary(true))
            titles.add(song.getTitle());
        return titles;
    }

    /**
     * A shown song must agree in three places: the action bar title, the static selected song, and
     * a parsed file with at least one note.
     */
    private static void assertShown(SongbookActivity activity, String title) {
        assertEquals(title, activity.getActionBar().getTitle());
        assertEquals(title, SongbookActivity.selectedSongItem.getTitle());
        assertTrue(TestKit.songView(activity).getMidiFile().getNotes().size() > 0);
    }

    @Test
    public void viewedAndSharedMidiFilesAreImportedAndShown() throws Exception {
        // The title comes from the last path segment, with %20 decoded to a space and the
        // extension dropped.
        Uri content = Uri.parse("content://com.example.files/music/Moon%20River.mid");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new FileInputStream(TestKit.triads("download.mid")));
        SongbookActivity viewed = TestKit.start(new Intent(Intent.ACTION_VIEW, content));
        assertShown(viewed, "Moon River");
        assertEquals(List.of("Moon River"), library());

        // Both .kar and .mid are dropped, leaving Blue Moon. The library lists titles sorted, so
        // Blue Moon comes before Moon River.
        Uri file = Uri.fromFile(TestKit.triads("Blue Moon.kar.mid"));
        SongbookActivity shared = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file));
        assertShown(shared, "Blue Moon");
        assertEquals(List.of("Blue Moon", "Moon River"), library());

        Uri sharedContent = Uri.parse("content://com.example.files/music/Summertime.mid");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(sharedContent, new FileInputStream(TestKit.triads("share.mid")));
        // A content URI passed as EXTRA_STREAM is read the same way as one passed as ACTION_VIEW
        // data.
        assertShown(TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, sharedContent)), "Summertime");
    }

    @Test
    public void aStreamThatBreaksOffImportsNothing() throws Exception {
        Uri broken = Uri.parse("content://com.example.files/broken.mid");
        // The first read throws, so the copy breaks off before any data arrives.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(broken, new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
        // Nothing is imported. With an empty library the activity shows a song titled iSongwriter,
        // which is then the only library entry.
        assertShown(TestKit.start(new Intent(Intent.ACTION_VIEW, broken)), "iSongwriter");
        assertEquals(List.of("iSongwriter"), library());
    }

    @Test
    public void aFileThatIsNotMidiShowsAnEmptySongOnThisAndTheNextStart() throws Exception {
        Uri text = Uri.parse("content://com.example.files/notes.mid");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(text, new ByteArrayInputStream("not a MIDI file".getBytes()));
        // Bytes that aren't MIDI still become a song titled notes, with no notes parsed.
        SongbookActivity viewed = TestKit.start(new Intent(Intent.ACTION_VIEW, text));
        assertEquals("notes", viewed.getActionBar().getTitle());
        assertTrue(TestKit.songView(viewed).getMidiFile().getNotes().isEmpty());

        // A plain restart shows the notes song again, so it was stored as the selected song.
        assertEquals("notes", TestKit.start().getActionBar().getTitle());
    }

    @Test
    public void sharingAMissingFileImportsNothing() throws Exception {
        Uri first = Uri.fromFile(TestKit.triads("Autumn Leaves.mid"));
        TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, first));

        // A file URI naming a file that doesn't exist leaves the earlier song shown and the
        // library unchanged.
        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mid"));
        SongbookActivity activity = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, missing));
        assertShown(activity, "Autumn Leaves");
        assertEquals(List.of("Autumn Leaves"), library());
    }
}
