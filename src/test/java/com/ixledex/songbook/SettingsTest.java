/*
 * Opens the settings dialog on a song shared in from TestKit.triads and checks what pressing OK
 * stores and reloads. Unpaid users see the upgrade box and can pick the treble track and clef. The
 * track picker and settings dialog are expected to survive activity recreation. With Pro bought,
 * the speed and key bars are checked against the stored song, the loaded key, and the tempo and
 * pitches of the play file in the cache directory.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A share intent whose stream is the triads file, so each start imports that song.
     */
    private final Intent triads = new Intent(Intent.ACTION_SEND);

    @Before
    public void freshProcess() throws Exception {
        SongbookActivity.selectedSongItem = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        triads.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestKit.triads("Triads.mid")));
    }

    private static AlertDialog openSettings(SongbookActivity activity) {
        return TestKit.dialog(activity, R.id.item_setting, "settings");
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
    }

    /**
     * Each test here imports a single song, so the first library entry is that song.
     */
    private static SongItem stored() {
        return StorageAgent.getInstance().getLibrary(true).get(0);
    }

    @Test
    public void unpaidSeesUpgradeBoxAndOkStoresTrackAndClef() {
        SongbookActivity activity = TestKit.start(triads);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.item_inst));
        AlertDialog dialog = openSettings(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.pro_settings).getVisibility());

        dialog.findViewById(R.id.text_treble_track).performClick();
        TestKit.idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("trackselection");
        // Item 1 is stored as treble track 2. In the triads file, track 0 holds tempo and time
        // signature, track 1 the melody and track 2 the chords.
        shadowOf((AlertDialog) picker.getDialog()).clickOnItem(1);
        ((RadioGroup) dialog.findViewById(R.id.radio_clef)).check(R.id.radio_bass);
        ok(dialog);

        assertEquals(2, stored().getTrebleTrack());
        assertEquals(1, stored().getClef());
        TreeSet<Integer> pitches = new TreeSet<Integer>();
        for (SBNote note : TestKit.songView(activity).getMidiFile().getNotes())
            pitches.add(note.getNote());
        // Exactly the chord pitches of C, F and G major, from 60 to 74. The melody notes, an
        // octave higher, would add pitches up to 86.
        assertEquals(new TreeSet<Integer>(Arrays.asList(60, 64, 65, 67, 69, 71, 72, 74)), pitches);
    }

    @Test
    public void settingsAndTrackPickerComeBackWhenTheActivityIsRecreated() {
        openSettings(TestKit.start(triads)).findViewById(R.id.text_treble_track).performClick();
        TestKit.idle();
        // Recreates the activity while the track picker is still open over the settings dialog.
        SongbookActivity activity = TestKit.recreate();
        shadowOf(TestKit.dialog(activity, "trackselection")).clickOnItem(1);
        AlertDialog dialog = TestKit.dialog(activity, "settings");
        ((RadioGroup) dialog.findViewById(R.id.radio_clef)).check(R.id.radio_bass);
        ok(dialog);
        assertEquals(2, stored().getTrebleTrack());
        assertEquals(1, stored().getClef());
    }

    @Test
    public void proSpeedAndTransposeReachThePlayFile() throws Exception {
        TestKit.start(triads);
        SongbookActivity activity = TestKit.startPro();
        AlertDialog dialog = openSettings(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pro_settings).getVisibility());
        ((SeekBar) dialog.findViewById(R.id.seek_speed)).setProgress(7);
        ((SeekBar) dialog.findViewById(R.id.seek_key)).setProgress(14);
        // Clears the cache so the only file named songbook afterwards is the one written on OK.
        for (File old : activity.getCacheDir().listFiles())
            old.delete();
        ok(dialog);

        // Progress 7 on the speed bar is expected to store 2.0, and progress 14 on the key bar a
        // transpose of 2.
        assertEquals(2.0, stored().getSpeed(), 0);
        assertEquals(2, stored().getTranspose());
        assertEquals(2, TestKit.songView(activity).getMidiFile().getMetaInfo().getKey());
        File playFile = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("songbook"))[0];
        TreeSet<Integer> tempos = new TreeSet<Integer>();
        TreeSet<Integer> pitches = new TreeSet<Integer>();
        for (Track track : MidiSystem.getSequence(playFile).getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiMessage message = track.get(i).getMessage();
                // Type 0x51 is the tempo meta event, whose three data bytes form an unsigned
                // big-endian microseconds-per-quarter value.
                if (message instanceof MetaMessage && ((MetaMessage) message).getType() == 0x51)
                    tempos.add(new java.math.BigInteger(1, ((MetaMessage) message).getData()).intValue());
                else if (message instanceof ShortMessage && ((ShortMessage) message).getCommand() == ShortMessage.NOTE_ON)
                    pitches.add(((ShortMessage) message).getData1());
            }
        }
        // Doubled speed halves the file's 500000 mpqn to 250000.
        assertEquals(new TreeSet<Integer>(Arrays.asList(250000)), tempos);
        // The lowest chord note, 60, and the highest melody note, 86, have each moved up by 2.
        assertEquals(Arrays.asList(62, 88), Arrays.asList(pitches.first(), pitches.last()));
    }
}
