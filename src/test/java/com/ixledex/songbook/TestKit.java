package com.ixledex.songbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.android.vending.billing.StandInBillingService;

import java.io.File;
import java.time.Duration;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Small MIDI files made with javax.sound.midi, and the host's part in starting the app. */
final class TestKit {
    static final int PPQ = 480;

    final Sequence seq;
    final Track conductor;

    /** A file with a conductor track (tempo 500000 mpqn, 4/4 at tick 0). */
    TestKit() throws Exception {
        seq = new Sequence(Sequence.PPQ, PPQ);
        conductor = seq.createTrack();
        tempo(0, 500000);
        timeSignature(0, 4, 4);
    }

    private static long tick(double beat) {
        return Math.round(beat * PPQ);
    }

    private TestKit add(Track track, MidiMessage message, double beat) {
        track.add(new MidiEvent(message, tick(beat)));
        return this;
    }

    private TestKit meta(Track track, int type, byte[] data, double beat) throws Exception {
        return add(track, new MetaMessage(type, data, data.length), beat);
    }

    TestKit tempo(double beat, int mpqn) throws Exception {
        return meta(conductor, 0x51, new byte[] {(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn}, beat);
    }

    TestKit timeSignature(double beat, int numerator, int denominator) throws Exception {
        int power = Integer.numberOfTrailingZeros(denominator);
        return meta(conductor, 0x58, new byte[] {(byte) numerator, (byte) power, 24, 8}, beat);
    }

    /** A new track with a name (or none) and a program on its channel (or none when -1). */
    Track track(String name, int channel, int program) throws Exception {
        Track track = seq.createTrack();
        if (name != null)
            meta(track, 0x03, name.getBytes(), 0);
        if (program >= 0)
            add(track, new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0), 0);
        return track;
    }

    /** A note ended by NoteOff, or by NoteOn with velocity 0 when zeroVelocityEnd. */
    TestKit note(Track track, int channel, int pitch, double beat, double length, boolean zeroVelocityEnd) throws Exception {
        add(track, new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, 90), beat);
        if (zeroVelocityEnd)
            return add(track, new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, 0), beat + length);
        return add(track, new ShortMessage(ShortMessage.NOTE_OFF, channel, pitch, 0), beat + length);
    }

    TestKit note(Track track, int pitch, double beat, double length) throws Exception {
        return note(track, 0, pitch, beat, length, false);
    }

    TestKit chord(Track track, double beat, double length, int... pitches) throws Exception {
        for (int pitch : pitches)
            note(track, pitch, beat, length);
        return this;
    }

    TestKit lyric(Track track, double beat, String text) throws Exception {
        return meta(track, 0x05, text.getBytes(), beat);
    }

    File write(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        MidiSystem.write(seq, 1, file);
        return file;
    }

    /** C, F, G and C major triads, one a bar, under a named melody track. */
    static File triads(String name) throws Exception {
        TestKit midi = new TestKit();
        Track melody = midi.track("Melody", 0, 0);
        Track chords = midi.track("Chords", 1, 0);
        int[][] triads = {{60, 64, 67}, {65, 69, 72}, {67, 71, 74}, {60, 64, 67}};
        for (int bar = 0; bar < 4; bar++) {
            for (int beat = 0; beat < 4; beat++)
                midi.note(melody, 0, triads[bar][beat % 3] + 12, bar * 4 + beat, 1, false);
            for (int pitch : triads[bar])
                midi.note(chords, 1, pitch, bar * 4, 4, false);
        }
        midi.lyric(melody, 0, "la");
        return midi.write(name);
    }

    /** A song of TestKit.triads put into the library before the app starts. */
    static SongItem song(String title) throws Exception {
        StorageAgent.getInstance().open(RuntimeEnvironment.getApplication());
        return StorageAgent.getInstance().importNewSong(triads(title + ".mid").getPath());
    }

    /** The activity that start made last, for recreate. */
    private static ActivityController<SongbookActivity> controller;

    /** Starts SongbookActivity as the host would, agreeing to the first-start notice. */
    static SongbookActivity start(Intent intent) {
        controller = Robolectric.buildActivity(SongbookActivity.class, intent).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing())
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return controller.get();
    }

    /** Recreates the started activity as the host does on rotation; its fragments come back. */
    static SongbookActivity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    static SongbookActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the app with the billing stand-in bound, the Pro upgrade bought by this call. */
    static SongbookActivity startPro() {
        StandInBillingService billing = new StandInBillingService(RuntimeEnvironment.getApplication());
        billing.purchase("upgrade_pro");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), billing);
        return start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SongView songView(SongbookActivity activity) {
        return (SongView) activity.findViewById(R.id.songview);
    }

    static ListView drawer(SongbookActivity activity) {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    static void menu(SongbookActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The dialog of the fragment (by its tag) that a menu item opens. */
    static AlertDialog dialog(SongbookActivity activity, int itemId, String tag) {
        menu(activity, itemId);
        return dialog(activity, tag);
    }

    /** The dialog of the fragment that stands under the tag. */
    static AlertDialog dialog(SongbookActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
