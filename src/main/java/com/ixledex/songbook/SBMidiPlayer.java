/*
 * Plays a song's audio file with MediaPlayer and tells a delegate which bar is current and which
 * melody and bass notes sound. play starts a poll that every 100 ms turns the player position into
 * MIDI ticks and then into a timestamp, looks up the bar, and scans both note lists forward from
 * the last matched index. That scan position lives in the Idx, Last and Clear fields, so stop,
 * moveToBar and reload reset it. reload must run before play, since player stays null until then
 * and the control methods return early on null.
 */
package com.ixledex.songbook;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.util.MetronomeTick;

import java.util.ArrayList;

public class SBMidiPlayer {

    private MediaPlayer player = null;
    private SBMidiFile midi;
    private SBMidiPlayerDelegate delegate;
    private Context context;
    private Handler handler;
    private int startTime, endTime;

    private int melodyIdx, bassIdx;
    private boolean melodyClear, bassClear;
    private double melodyLast, bassLast;
    private ArrayList<Integer> playingMelody;
    private ArrayList<Integer> playingBass;

    public SBMidiPlayer(Context context, SBMidiFile midi, SBMidiPlayerDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
        this.midi = midi;

        handler = new Handler();
        melodyIdx = bassIdx = 0;
        playingMelody = new ArrayList<Integer>();
        playingBass = new ArrayList<Integer>();
    }

    public void releasePlayer() {
        // Removes any queued poll before the handler is dropped, so it cannot run after release.
        handler.removeCallbacks(positionPoll);
        handler = null;

        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
        }
        midi = null;
        playingMelody.clear();
        playingBass.clear();
        playingMelody = playingBass = null;
    }

    public void reload() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
        }
        Uri playFile = midi.getPlayFileUri();
        // MediaPlayer.create returns null when the file cannot be prepared; with that or a null
        // URI, player stays null and every control call returns early.
        player = playFile == null ? null : MediaPlayer.create(context, playFile);
        if (player != null) {
            // startTime, the position of a fresh player, is where stop seeks back to; endTime
            // feeds the 500 ms end test.
            startTime = player.getCurrentPosition();
            endTime = player.getDuration();
        }
        initPlayingNotes();
    }

    // Polls the position while playing
    private Runnable positionPoll = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;

            boolean isWizard = false;
            if (midi.copyright.compareTo("SongWizard") == 0) {
                isWizard = true;
                Log.d("Songbook+", "from Songwriting Wizard");
            }

            int ms = player.getCurrentPosition();
            long tick = midi.getMsToTicks(ms);
            MetronomeTick metronomeTick = new MetronomeTick(new TimeSignature(), (isWizard ? 120 : midi.getPPQ()));
            // Milliseconds become ticks through the file's tempo data, then ticks become the
            // timestamp unit that notes and bars use.
            double ts = midi.getMusicTimestamp(tick, metronomeTick);
            int barNo = midi.getBar4Timestamp(ts);
            delegate.onUpdateBar(barNo);

            playingNotes(ts);

            // Within 500 ms of the end the delegate is told and the poll ends; it also ends once
            // the player is paused, so play must post it again.
            if ((endTime - ms) < 500) {
                delegate.onEndOfSong();
            } else if (player.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }

        // Scans forward from the last matched index and stops at the first note sounding at ts or
        // at a gap before the next note; the delegate gets the same two list objects each time,
        // cleared and refilled in place.
        public void playingNotes(double ts) {
            int tmpMelodyIdx = melodyIdx;
            int tmpBassIdx = bassIdx;
            boolean isMelody = false, isBass = false;

            ArrayList<SBNote> notes = midi.getNotes();
            int nsize = notes.size();
            int i;

            for (i=melodyIdx; i<nsize; i++) {
                SBNote note = notes.get(i);
                double st = note.getTimestamp();
                double dur = note.getDuration();

                // A note sounds from st up to, but not including, st+dur; a chord's extra notes
                // follow its main note in the list.
                if ((ts >= st) && (ts < (st+dur))) {
                    playingMelody.clear();
                    playingMelody.add(note.getNote());
                    if (note.getNotes() != null) {
                        for (int j=0; j<note.getNotes().size(); j++) {
                            playingMelody.add(note.getNotes().get(j));
                        }
                    }
                    // Nothing matched since the start or a seek: the first note is news too.
                    if (melodyLast == 0) isMelody = true;
                    melodyIdx = i;
                    melodyLast = st+dur;
                    break;
                }
                else if ((ts > melodyLast) && (ts < st)) {
                    playingMelody.clear();
                    if (melodyClear) {
                        melodyClear = false;
                        isMelody = true;
                    }
                    break;
                }
            }
            if (melodyIdx != tmpMelodyIdx) melodyClear = true;

            ArrayList<SBNote> bassNotes = midi.getBassNotes();
            for (i=bassIdx; i<bassNotes.size(); i++) {
                SBNote note = bassNotes.get(i);
                double st = note.getTimestamp();
                double dur = note.getDuration();

                if ((ts >= st) && (ts < (st+dur))) {
                    playingBass.clear();
                    playingBass.add(note.getNote());
                    if (note.getNotes() != null) {
                        for (int j=0; j<note.getNotes().size(); j++) {
                            playingBass.add(note.getNotes().get(j));
                        }
                    }
                    if (bassLast == 0) isBass = true;
                    bassIdx = i;
                    bassLast = st+dur;
                    break;
                }
                else if ((ts > bassLast) && (ts < st)) {
                    playingBass.clear();
                    if (bassClear) {
                        bassClear = false;
                        isBass = true;
                    }
                    // Setting -1 makes the check below see a change, so during a bass gap the
                    // delegate is called on every poll.
                    tmpBassIdx = -1;
                    break;
                }
            }
            if (bassIdx != tmpBassIdx) bassClear = true;

            if ((melodyIdx != tmpMelodyIdx) || (bassIdx != tmpBassIdx) || isMelody || isBass)
                delegate.onPlayingNotes(playingMelody, playingBass);
        }

    };

    public void play() {
        if (player == null) return;

        player.start();
        // A poll still queued from before a pause would run a second loop beside this one.
        handler.removeCallbacks(positionPoll);
        handler.postDelayed(positionPoll, 100);
    }

    public void pause() {
        if (player == null) return;

        // The poll sees isPlaying false on its next run and stops rescheduling itself.
        if (player.isPlaying()) player.pause();
    }

    public void stop() {
        if (player == null) return;

        // Pausing instead of MediaPlayer.stop keeps the player prepared, so play can start it
        // again after the seek.
        if (player.isPlaying()) player.pause();
        player.seekTo(startTime);
        initPlayingNotes();
    }

    /**
     * Needed after any seek or reload, because the scan only moves forward and would otherwise never
     * find earlier notes.
     */
    private void initPlayingNotes() {
        melodyIdx = bassIdx = 0;
        melodyLast = 0;
        bassLast = 0;
        melodyClear = false;
        bassClear = false;
    }

    public void moveToBar(int barNo) {
        if (player == null) return;

        boolean isWizard = false;
        if (midi.copyright.compareTo("SongWizard") == 0) {
            isWizard = true;
            Log.d("Songbook+", "from Songwriting Wizard");
        }

        // Runs the poll's chain in reverse: bar to timestamp, timestamp to ticks with the same
        // resolution rule, then ticks to milliseconds.
        double timestamp = midi.getTimestamp4Bar(barNo);
        MetronomeTick metronomeTick = new MetronomeTick(new TimeSignature(), (isWizard ? 120 : midi.getPPQ()));
        long tick = midi.getTicks(timestamp, metronomeTick);
        int ms = midi.getTicksToMs(tick);
        Log.d("Songbook+", "moveToBar(ms = " + ms + ", ticks = " + tick + ", timestamp = " + timestamp + ")");
        player.seekTo(ms);

        initPlayingNotes();
    }

    public boolean isPlaying() {
        if (player == null) return false;

        return player.isPlaying();
    }
}
