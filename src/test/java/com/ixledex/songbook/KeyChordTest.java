/*
 * Checks key detection and chord naming on MIDI files written with TestKit and opened through
 * ACTION_SEND. The song view's parsed file supplies the detected key, and each chord is named
 * relative to that key, so sharps or flats follow the key. Tests cover plain triads, keys with
 * sharps and flats, and chords spread across the conductor track while a multi-channel track
 * plays. They also cover switching chord detection off in settings and the setting still holding
 * after a restart.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyChordTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    private static SongbookActivity open(File song) {
        return TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)));
    }

    private static SBMidiFile midi(SongbookActivity activity) {
        return TestKit.songView(activity).getMidiFile();
    }

    /**
     * Names each chord against the detected key, the same way the song view spells it.
     */
    private static List<String> chordNames(SBMidiFile midi) {
        List<String> names = new ArrayList<String>();
        for (Chord chord : midi.getChords())
            names.add(chord.getChordName(midi.getMetaInfo().getKey()));
        return names;
    }

    /** Major triads on I, IV, V and I of the key, one a bar. */
    private static File triadsIn(int key, String name) throws Exception {
        TestKit midi = new TestKit();
        Track track = midi.track("Chords", 0, 0);
        int[] degrees = {0, 5, 7, 0};
        for (int bar = 0; bar < 4; bar++) {
            // For key 7 the roots come out as 55, 60, 62 and 55, named G, C, D and G. Adding 7
            // before the modulo keeps every root between 53 and 64.
            int root = 53 + (key + degrees[bar] + 7) % 12;
            midi.chord(track, bar * 4, 4, root, root + 4, root + 7);
        }
        return midi.write(name);
    }

    @Test
    public void triadsInCGiveKeyCAndChordsCFG() throws Exception {
        SBMidiFile inC = midi(open(TestKit.triads("In C.mid")));
        assertEquals(0, inC.getMetaInfo().getKey());
        assertEquals(Arrays.asList("C", "F", "G", "C"), chordNames(inC));
    }

    @Test
    public void triadsInSharpAndFlatKeysGiveThatKeyAndItsChords() throws Exception {
        SBMidiFile inG = midi(open(triadsIn(7, "In G.mid")));
        assertEquals(7, inG.getMetaInfo().getKey());
        assertEquals(Arrays.asList("G", "C", "D", "G"), chordNames(inG));

        SBMidiFile inF = midi(open(triadsIn(5, "In F.mid")));
        assertEquals(5, inF.getMetaInfo().getKey());
        // Key 5 gives roots 53, 58, 60 and 53, and the flat key spells the second chord Bb.
        assertEquals(Arrays.asList("F", "Bb", "C", "F"), chordNames(inF));

        TestKit d = new TestKit();
        Track track = d.track("Chords", 0, 0);
        // D, Bm, F#m and A include minor triads. They must still detect key 2 and spell F#m with a
        // sharp.
        d.chord(track, 0, 4, 62, 66, 69).chord(track, 4, 4, 59, 62, 66).chord(track, 8, 4, 54, 57, 61).chord(track, 12, 4, 57, 61, 64);
        SBMidiFile inD = midi(open(d.write("In D.mid")));
        assertEquals(2, inD.getMetaInfo().getKey());
        assertEquals(Arrays.asList("D", "Bm", "F#m", "A"), chordNames(inD));
    }

    @Test
    public void aSplitTrackCountsThroughItsChannelsAndTrackZeroCountsToo() throws Exception {
        TestKit midi = new TestKit();
        int[][] triads = {{60, 64, 67}, {65, 69, 72}, {67, 71, 74}, {60, 64, 67}};
        for (int bar = 0; bar < 4; bar++)
            midi.chord(midi.conductor, bar * 4, 4, triads[bar]);
        Track band = midi.track("Band", 1, 0);
        // Notes 57 and 64 repeat every beat on channels 1 and 2 of one track. Every channel is
        // read, yet the chords must stay C, F, G, C.
        for (int beat = 0; beat < 16; beat++)
            midi.note(band, 1, 57, beat, 1, false).note(band, 2, 64, beat, 1, false);
        assertEquals(Arrays.asList("C", "F", "G", "C"), chordNames(midi(open(midi.write("Band.mid")))));
    }

    @Test
    public void noChordsOnceDetectionIsSwitchedOff() throws Exception {
        SongbookActivity activity = open(TestKit.triads("In C.mid"));
        AlertDialog dialog = TestKit.dialog(activity, R.id.item_setting, "settings");
        ((CheckBox) dialog.findViewById(R.id.checkbox_chord)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();
        // Unchecking chord detection and saving clears the chords of the already loaded song.
        assertTrue(midi(activity).getChords().isEmpty());

        // A fresh start still finds no chords, so the switched-off setting is stored rather than
        // held only in the activity.
        assertTrue(midi(TestKit.start()).getChords().isEmpty());
    }
}
