/*
 * Tests SBMidiFile's parsing of MIDI files built with TestKit and imported through StorageAgent.
 * The areas covered are tick and millisecond conversion across a tempo change and song speed, bars
 * and music timestamps across time signature changes, grouping of notes that start together,
 * pairing note ends with their starts under transposition, and guessing treble and bass tracks.
 * Each song is imported by importNewSong, and StorageAgent is opened in setup so that import can
 * store it. Each file is then loaded through a fresh SBMidiFile with a cache directory set before
 * loadItem.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.util.MetronomeTick;

import java.util.ArrayList;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SBMidiFileTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
        StorageAgent.getInstance().open(RuntimeEnvironment.getApplication());
    }

    private static SongItem song(TestKit kit, String name) throws Exception {
        return StorageAgent.getInstance().importNewSong(kit.write(name).getPath());
    }

    /**
     * The temp directory is set before loadItem, the order every test here follows.
     */
    private static SBMidiFile load(SongItem song) {
        SBMidiFile midi = new SBMidiFile(song);
        midi.setTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        midi.loadItem();
        return midi;
    }

    /**
     * Writes each note as pitch@start:length, followed by any grouped notes in brackets, so one
     * string compares the whole parse.
     */
    private static String describe(ArrayList<SBNote> notes) {
        StringBuilder s = new StringBuilder();
        for (SBNote n : notes)
            s.append(n.getNote()).append('@').append(n.getTimestamp()).append(':').append(n.getDuration())
                    .append(n.getNotes() == null ? "" : n.getNotes()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void ticksAndMsAcrossTempoChangeAndSpeed() throws Exception {
        TestKit kit = new TestKit().tempo(2, 250000);
        kit.note(kit.track("Melody", 0, 0), 60, 0, 4);
        SBMidiFile midi = load(song(kit, "tempo.mid"));
        // The expected values give 480 ticks per beat and 500 ms per beat until the tempo change
        // at beat 2. After it each beat takes 250 ms, so 1440 ticks is 1000 + 250 = 1250 ms.
        assertEquals(500, midi.getTicksToMs(480));
        assertEquals(1000, midi.getTicksToMs(960));
        assertEquals(1250, midi.getTicksToMs(1440));
        assertEquals(480, midi.getMsToTicks(500));
        assertEquals(1440, midi.getMsToTicks(1250));

        SongItem fastSong = song(kit, "fast.mid");
        fastSong.setSpeed(2.0);
        SBMidiFile fast = load(fastSong);
        // Speed 2.0 halves every time: 960 ticks becomes 500 ms and 1440 ticks becomes 625 ms, and
        // the reverse conversion agrees.
        assertEquals(500, fast.getTicksToMs(960));
        assertEquals(625, fast.getTicksToMs(1440));
        assertEquals(1440, fast.getMsToTicks(625));
    }

    @Test
    public void barsAndTicksAcrossSignatureChanges() throws Exception {
        TestKit kit = new TestKit().timeSignature(8, 6, 8);
        kit.note(kit.track("Melody", 0, 0), 60, 9, 1);
        SBMidiFile midi = load(song(kit, "six.mid"));
        // Two 4/4 bars fill beats 0 to 8. The 6/8 bar from beat 8 spans three beats, so bar 3
        // starts at beat 11.
        assertEquals(1, midi.getBar4Timestamp(7.9));
        assertEquals(2, midi.getBar4Timestamp(8));
        assertEquals(3, midi.getBar4Timestamp(11));
        assertEquals(11.0, midi.getTimestamp4Bar(3), 1e-9);
        // needTimeSignature returns a signature only for a bar where one takes effect; bar 1 just
        // continues 4/4 and gets null.
        assertEquals(6, midi.needTimeSignature(2).getBeatsinbar());
        assertNull(midi.needTimeSignature(1));
        MetronomeTick tick = new MetronomeTick(new TimeSignature(), TestKit.PPQ);
        // 4320 ticks and music timestamp 9 convert into each other as 9 × 480.
        assertEquals(9.0, midi.getMusicTimestamp(4320, tick), 1e-9);
        assertEquals(1920, midi.getTicks(4, tick));
        assertEquals(4320, midi.getTicks(9, tick));

        TestKit cut = new TestKit();
        // The 2/2 signature has to replace the default 4/4 at tick 0.
        cut.conductor.remove(cut.conductor.get(1)); // the 4/4 at tick 0: this file is in 2/2
        cut.timeSignature(0, 2, 2).timeSignature(4, 4, 4);
        cut.note(cut.track("Melody", 0, 0), 60, 0, 6);
        SBMidiFile alla = load(song(cut, "cut.mid"));
        // In 2/2 a timestamp unit is a half note of 960 ticks, so bar 1 starts at timestamp 2.
        assertEquals(1, alla.getBar4Timestamp(2));
        assertEquals(960, alla.getTicks(1, tick));
        assertEquals(1920, alla.getTicks(2, tick));
        // The 4/4 change sits at tick 1920, which is timestamp 2, so the next unit is a quarter:
        // timestamp 3 is 1920 + 480 = 2400 ticks.
        assertEquals(2400, alla.getTicks(3, tick));
        assertEquals(3.0, alla.getMusicTimestamp(2400, tick), 1e-9);
    }

    @Test
    public void notesStartingTogetherCollapseIntoLastOne() throws Exception {
        TestKit kit = new TestKit();
        Track t = kit.track("Melody", 0, 0);
        kit.note(t, 60, 0, 2).note(t, 64, 0, 1).note(t, 67, 0.5, 1)
                .note(t, 72, 2, 1.5).note(t, 76, 2, 0.5).note(t, 79, 3, 2);
        SBMidiFile midi = load(song(kit, "chords.mid"));
        // At beat 0, 64 is listed with length 0 and 60 carries [64] with length 0.5, where 67
        // starts. Beat 2 works the same way with 76 and 72. The single notes 67 and 79 keep their
        // own lengths.
        assertEquals("64@0.0:0.0 60@0.0:0.5[64] 67@0.5:1.0 76@2.0:0.0 72@2.0:0.5[76] 79@3.0:2.0",
                describe(midi.getNotes()));
    }

    @Test
    public void noteEndsArePairedWithTheirStarts() throws Exception {
        TestKit kit = new TestKit();
        Track t = kit.track("Melody", 0, 0);
        kit.note(t, 60, 0, 1).note(t, 0, 62, 1, 1, true).note(t, 65, 3, 0.1).note(t, 67, 4, 2)
                .note(t, 0, 67, 5, 2, true).note(t, 67, 6.5, 1);
        // A note-on at beat 2 with no matching end is added by hand; it is absent from the result.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 64, 90), 2 * TestKit.PPQ));
        SongItem song = song(kit, "ends.mid");
        song.setTranspose(2);
        SBMidiFile midi = load(song);
        // Transpose 2 raises every pitch. The 0.1-beat note comes out as 0.25. The 67 at beat 4 is
        // cut to 1.0, where the next 67 starts, and the one at beat 5 to 1.5 for the same reason.
        assertEquals("62@0.0:1.0 64@1.0:1.0 67@3.0:0.25 69@4.0:1.0 69@5.0:1.5 69@6.5:1.0", describe(midi.getNotes()));
    }

    @Test
    public void trebleAndBassTracksAreGuessed() throws Exception {
        TestKit a = new TestKit();
        a.track("Melody", 0, 0);
        a.note(a.track("Piano", 0, 0), 60, 0, 1).note(a.track("Fretless", 0, 35), 40, 0, 1).note(a.track("Vocal", 0, 0), 72, 0, 1);
        SongItem vocal = song(a, "vocal.mid");
        ArrayList<Integer> indices = new ArrayList<>();
        for (SBTrackInfo info : load(vocal).getTrackInfos())
            indices.add(info.getTrackIndex());
        // The empty Melody track at index 1 is left out of the track infos.
        assertEquals("[2, 3, 4]", indices.toString());
        assertEquals(4, vocal.getTrebleTrack());
        assertEquals(3, vocal.getBassTrack());

        TestKit b = new TestKit();
        b.note(b.track("Piano", 0, 0), 60, 0, 1).note(b.track("Synth bass", 0, 0), 40, 0, 1).note(b.track(null, 0, 80), 72, 0, 1);
        SongItem lead = song(b, "lead.mid");
        load(lead);
        // With no vocal track, the unnamed track holding 72 becomes treble and Synth bass becomes
        // bass.
        assertEquals(3, lead.getTrebleTrack());
        assertEquals(2, lead.getBassTrack());
        SongItem kept = song(b, "kept.mid");
        kept.setTrebleTrack(1);
        load(kept);
        // A treble track set before loading is kept, and only the bass is guessed.
        assertEquals(1, kept.getTrebleTrack());
        assertEquals(2, kept.getBassTrack());
    }
}
