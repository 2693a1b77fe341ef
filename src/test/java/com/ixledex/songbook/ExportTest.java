/*
 * Exports the shown song through the export menu's choice dialog and checks both what lands in the
 * public Downloads folder and what the share intent carries. Item 1 copies the MIDI file byte for
 * byte and shares it as audio/midi. Item 0 renders the pages into a zip of PNG images and shares
 * that as application/zip. Setup opens a song by ACTION_SEND so there is a shown song with a known
 * title. Each test grants or denies the storage permission before exporting, and the permission
 * decides whether anything is written.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private File song;
    private File downloads;
    private SongbookActivity activity;

    @Before
    public void startWithSong() throws Exception {
        SongbookActivity.selectedSongItem = null;
        song = TestKit.triads("Blue Moon.mid");
        // Sharing the file as EXTRA_STREAM imports it and makes it the shown song, titled Blue
        // Moon from the file name.
        activity = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)));
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads is created up front so the empty-folder check below can list it even when
        // nothing was exported.
        downloads.mkdirs();
    }

    /**
     * Opens the export menu, picks the given row of its dialog, and returns the next activity the
     * app started, or null when nothing was started.
     */
    private Intent export(int item) {
        TestKit.menu(activity, R.id.item_export);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestKit.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharesMidiCopyAndZipOfPageImages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent share = export(1);
        // The expected name is the title, a dash, and the artist text, which for this freshly
        // imported song reads unknown artist.
        File midi = new File(downloads, "Blue Moon - unknown artist.mid");
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(midi.toPath()));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/midi", share.getType());
        assertEquals(Uri.fromFile(midi), share.getParcelableExtra(Intent.EXTRA_STREAM));

        share = export(0);
        assertEquals("application/zip", share.getType());
        try (ZipFile zip = new ZipFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            List<? extends ZipEntry> pages = Collections.list(zip.entries());
            assertFalse(pages.isEmpty());
            // Entries must be named page1.png, page2.png and so on in zip order, and each must
            // decode as a bitmap.
            for (int i = 0; i < pages.size(); i++) {
                assertEquals("page" + (i + 1) + ".png", pages.get(i).getName());
                assertNotNull(BitmapFactory.decodeStream(zip.getInputStream(pages.get(i))));
            }
        }
    }

    @Test
    public void withoutStoragePermissionNothingIsWrittenOrShared() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, neither choice starts a share activity.
        assertNull(export(0));
        assertNull(export(1));
        // Both attempts are refused before any file is written, so Downloads stays empty and the
        // latest toast is the permission message.
        assertEquals(0, downloads.list().length);
        assertEquals(activity.getString(R.string.permission_desc), ShadowToast.getTextOfLatestToast());
    }
}
