// Stand-in for the android-midi-lib class NoteOff, handing on to javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class NoteOff extends ChannelEvent {

    public NoteOff(long tick, long delta, ShortMessage message) {
        super(tick, delta, message);
    }

    public int getNoteValue() {
        return shortMessage().getData1();
    }

    // Values outside 0-127 are clamped.
    public void setNoteValue(int value) {
        setData1(value);
    }
}
