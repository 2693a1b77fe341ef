/*
 * Checks the pro instrument overlay. The instrument menu item toggles a piano or guitar view, and
 * during playback that view lights the melody note sounding at the moment. Each test stores the
 * song's instrument number before starting as pro, because the instrument item only appears in the
 * pro menu. Media players are given an 8000 ms length so playback can run in the test. The guitar
 * case also goes through the settings dialog, whose instrument choice replaces a piano that is
 * already shown.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    /**
     * The instrument is saved to the song before the activity starts, so the stored value picks
     * the view: 0 for piano and 1 for guitar in the tests below.
     */
    private static SongbookActivity startProWithTriads(int instrument) throws Exception {
        SongItem song = TestKit.song("Triads");
        song.setInstrument(instrument);
        StorageAgent.getInstance().updateSong(song);
        SongbookActivity activity = TestKit.startPro();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.item_inst));
        return activity;
    }

    /**
     * Starts playback and lets 1250 ms pass, the moment at which the tests expect melody note 79
     * to be lit.
     */
    private static void playToThirdBeat(SongbookActivity activity) {
        TestKit.menu(activity, R.id.item_play);
        TestKit.idleFor(1250);
    }

    @Test
    public void pianoShowsLightsTheMelodyAndHides() throws Exception {
        SongbookActivity activity = startProWithTriads(0);
        PianoView piano = (PianoView) activity.findViewById(R.id.pianoview);
        TestKit.menu(activity, R.id.item_inst);
        assertEquals(View.VISIBLE, piano.getVisibility());

        TestKit.menu(activity, R.id.item_play);
        TestKit.idleFor(250);
        // At 250 ms the first melody note, 72, is lit; after another 1000 ms it has moved on to
        // 79.
        assertEquals(Arrays.asList(72), piano.notesRight);
        TestKit.idleFor(1000);
        assertEquals(Arrays.asList(79), piano.notesRight);

        TestKit.menu(activity, R.id.item_inst);
        // A second press of the instrument item hides the piano again.
        assertEquals(View.INVISIBLE, piano.getVisibility());
    }

    @Test
    public void guitarShowsForInstrumentOneLightsTheMelodyAndHides() throws Exception {
        SongbookActivity activity = startProWithTriads(1);
        GuitarView guitar = (GuitarView) activity.findViewById(R.id.guitarview);
        TestKit.menu(activity, R.id.item_inst);
        assertEquals(View.VISIBLE, guitar.getVisibility());
        // Only one instrument view is shown at a time, so the piano stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pianoview).getVisibility());

        playToThirdBeat(activity);
        assertEquals(Arrays.asList(79), guitar.notes);

        TestKit.menu(activity, R.id.item_inst);
        assertEquals(View.INVISIBLE, guitar.getVisibility());
    }

    @Test
    public void guitarChosenInSettingsReplacesShownPianoAndKeepsItsOctave() throws Exception {
        SongbookActivity activity = startProWithTriads(0);
        TestKit.menu(activity, R.id.item_inst);
        AlertDialog dialog = TestKit.dialog(activity, R.id.item_setting, "settings");
        ((RadioGroup) dialog.findViewById(R.id.radio_grp_inst)).check(R.id.radio_guitar);
        ((SeekBar) dialog.findViewById(R.id.seek_guitar_octave)).setProgress(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestKit.idle();

        GuitarView guitar = (GuitarView) activity.findViewById(R.id.guitarview);
        assertEquals(View.VISIBLE, guitar.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pianoview).getVisibility());
        playToThirdBeat(activity);
        assertEquals(Arrays.asList(91), guitar.notes);
    }
}
