/*
 * Drives playback from the options menu and checks the song view's current bar along with which of
 * the play and pause items is visible. Media players report 8000 ms, and the expected bars change
 * every 2000 ms, so bars 0 to 3 cover the whole length. Pause keeps the position, stop rewinds it,
 * and reaching the end behaves like stop.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private SongbookActivity activity;
    private SongView view;
    private Menu menu;

    @Before
    public void startWithTriads() throws Exception {
        SongbookActivity.selectedSongItem = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        Uri song = Uri.fromFile(TestKit.triads("Triads.mid"));
        activity = TestKit.start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, song));
        view = TestKit.songView(activity);
        menu = shadowOf(activity).getOptionsMenu();
    }

    /**
     * While playing, pause is shown and play hidden; while stopped or paused it is the other way
     * round.
     */
    private void assertPlaying(boolean playing) {
        assertEquals(playing, view.getPlayer().isPlaying());
        assertEquals(!playing, menu.findItem(R.id.item_play).isVisible());
        assertEquals(playing, menu.findItem(R.id.item_pause).isVisible());
    }

    @Test
    public void playMovesTheBarPauseHoldsItStopRewinds() {
        TestKit.menu(activity, R.id.item_play);
        assertPlaying(true);
        TestKit.idleFor(2500);
        // 2500 ms into playback falls in bar 1, which runs from 2000 to 4000 ms.
        assertEquals(1, view.getCurrentBar());

        TestKit.menu(activity, R.id.item_pause);
        assertPlaying(false);
        TestKit.idleFor(2500);
        // Time passing while paused doesn't move the bar.
        assertEquals(1, view.getCurrentBar());

        TestKit.menu(activity, R.id.item_play);
        TestKit.idleFor(2500);
        // Playback resumes from 2500 ms, so another 2500 ms reaches 5000 ms, in bar 2.
        assertEquals(2, view.getCurrentBar());

        TestKit.menu(activity, R.id.item_stop);
        assertPlaying(false);
        assertEquals(0, view.getCurrentBar());
        TestKit.menu(activity, R.id.item_play);
        TestKit.idleFor(1000);
        // Stop rewinds, so a new play counts from the start, and 1000 ms is still in bar 0.
        assertEquals(0, view.getCurrentBar());
    }

    @Test
    public void songEndStopsAndRewinds() {
        TestKit.menu(activity, R.id.item_play);
        TestKit.idleFor(6500);
        // 6500 ms is in bar 3, the last one.
        assertEquals(3, view.getCurrentBar());
        // At 8500 ms the 8000 ms length has run out, so playback stops and the bar goes back to 0.
        TestKit.idleFor(2000);
        assertPlaying(false);
        assertEquals(0, view.getCurrentBar());
    }
}
