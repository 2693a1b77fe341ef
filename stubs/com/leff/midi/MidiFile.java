// Stand-in for the android-midi-lib class MidiFile, handing on to javax.sound.midi.
package com.leff.midi;

import com.leff.midi.event.ChannelEvent;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.ProgramChange;
import com.leff.midi.event.meta.CopyrightNotice;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.TextualMetaEvent;
import com.leff.midi.event.meta.TimeSignature;
import com.leff.midi.event.meta.TrackName;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class MidiFile {

    private final Sequence sequence;
    private final ArrayList<MidiTrack> tracks = new ArrayList<>();

    public MidiFile(InputStream in) throws IOException {
        // MidiSystem probes the stream with mark/reset, which FileInputStream lacks.
        if (!in.markSupported()) {
            in = new BufferedInputStream(in);
        }
        try {
            sequence = MidiSystem.getSequence(in);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
        for (Track t : sequence.getTracks()) {
            MidiTrack track = new MidiTrack();
            long prev = 0;
            for (int i = 0; i < t.size(); i++) {
                javax.sound.midi.MidiEvent e = t.get(i);
                track.insertEvent(wrap(e.getTick(), e.getTick() - prev, e.getMessage()));
                prev = e.getTick();
            }
            tracks.add(track);
        }
    }

    // The live list; tracks added to it are not written by writeToFile.
    public ArrayList<MidiTrack> getTracks() {
        return tracks;
    }

    public int getResolution() {
        return sequence.getResolution();
    }

    // Writes the sequence read, with any edits made through its events.
    public void writeToFile(File out) throws IOException {
        int[] types = MidiSystem.getMidiFileTypes(sequence);
        if (types.length == 0) {
            throw new IOException("No MIDI file type can hold this sequence");
        }
        int type = types[0];
        int wanted = sequence.getTracks().length > 1 ? 1 : 0;
        for (int t : types) {
            if (t == wanted) {
                type = t;
            }
        }
        MidiSystem.write(sequence, type, out);
    }

    private static MidiEvent wrap(long tick, long delta, MidiMessage m) {
        if (m instanceof ShortMessage s && s.getCommand() < 0xF0) {
            return switch (s.getCommand()) {
                case ShortMessage.NOTE_ON -> new NoteOn(tick, delta, s);
                case ShortMessage.NOTE_OFF -> new NoteOff(tick, delta, s);
                case ShortMessage.PROGRAM_CHANGE -> new ProgramChange(tick, delta, s);
                default -> new ChannelEvent(tick, delta, s);
            };
        }
        if (m instanceof MetaMessage mm) {
            int length = mm.getData().length;
            switch (mm.getType()) {
                case 0x01, 0x05:
                    return new TextualMetaEvent(tick, delta, mm);
                case 0x02:
                    return new CopyrightNotice(tick, delta, mm);
                case 0x03:
                    return new TrackName(tick, delta, mm);
                case 0x51:
                    if (length >= 3) {
                        return new Tempo(tick, delta, mm);
                    }
                    break;
                case 0x58:
                    if (length >= 2) {
                        return new TimeSignature(tick, delta, mm);
                    }
                    break;
                default:
                    break;
            }
        }
        // Each javax track ends with an end-of-track meta event, so it lands here and shows among
        // the track's events, whereas android-midi-lib keeps end of track out of its event list.
        return new Other(tick, delta, m);
    }

    // Any other meta event or sysex: kept only for its tick and delta.
    private static final class Other extends MidiEvent {
        Other(long tick, long delta, MidiMessage message) {
            super(tick, delta, message);
        }
    }
}
