/*
 * Checks the player's timed callbacks on a short song built with TestKit, recording bars, melody
 * snapshots and song ends through a delegate. The clock is advanced in steps, and the test asserts
 * what had been reported by each point. It then seeks back with moveToBar, lets the song run out,
 * and plays again after reload.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SBMidiPlayerTest {
    private final ArrayList<Integer> bars = new ArrayList<>();
    private final ArrayList<ArrayList<Integer>> melodies = new ArrayList<>();
    private int ends;

    private final SBMidiPlayerDelegate recorder = new SBMidiPlayerDelegate() {
        public void onUpdateBar(int barNo) {
            bars.add(barNo);
        }

        public void onPlayingNotes(ArrayList<Integer> melody, ArrayList<Integer> bass) {
            // Copied so that later changes to the passed list cannot alter the recorded snapshot.
            melodies.add(new ArrayList<>(melody));
        }

        public void onEndOfSong() {
            ends++;
        }
    };

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
        StorageAgent.getInstance().open(RuntimeEnvironment.getApplication());
    }

    @Test
    public void reportsBarsAndSoundingNotes() throws Exception {
        TestKit kit = new TestKit();
        Track t = kit.track("Melody", 0, 0);
        // At 500000 mpqn a beat lasts 500 ms and a 4/4 bar lasts 2 s: 60 plays at 0 ms, 62 at 500,
        // nothing at 1000, the 64/67 chord at 1500, and 65 is held from 2000 to 3500.
        kit.note(t, 60, 0, 1).note(t, 62, 1, 1).chord(t, 3, 1, 64, 67).note(t, 65, 4, 3);
        SongItem song = StorageAgent.getInstance().importNewSong(kit.write("play.mid").getPath());
        SBMidiFile midi = new SBMidiFile(song);
        midi.setTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        midi.loadItem();
        // The shadow media player reports a 4000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        SBMidiPlayer player = new SBMidiPlayer(RuntimeEnvironment.getApplication(), midi, recorder);
        player.reload();

        player.play();
        TestKit.idleFor(1900);
        // The empty entry is the silent beat 2, and the chord arrives as a single entry.
        assertEquals("[[60], [62], [], [67, 64]]", melodies.toString());
        assertEquals(0, (int) bars.get(bars.size() - 1));
        TestKit.idleFor(100);
        assertEquals(1, (int) bars.get(bars.size() - 1));
        assertEquals("[65]", melodies.get(melodies.size() - 1).toString());
        TestKit.idleFor(1000);
        melodies.clear();
        player.moveToBar(0);
        TestKit.idleFor(100);
        assertEquals("[[60]]", melodies.toString());
        assertEquals(0, (int) bars.get(bars.size() - 1));

        // After the seek, 3400 ms in there is no end yet, and at 3600 ms there is exactly one
        // onEndOfSong.
        TestKit.idleFor(3300);
        assertEquals(0, ends);
        TestKit.idleFor(200);
        assertEquals(1, ends);
        // Once the song has ended, no more bar updates arrive while the clock moves on.
        int polls = bars.size();
        TestKit.idleFor(1000);
        assertEquals(polls, bars.size());

        melodies.clear();
        player.reload();
        player.play();
        TestKit.idleFor(100);
        assertEquals("[[60]]", melodies.toString());
    }
}
