// Stand-in for the android-midi-lib class ProgramChange, handing on to javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class ProgramChange extends ChannelEvent {

    public ProgramChange(long tick, long delta, ShortMessage message) {
        super(tick, delta, message);
    }

    public int getProgramNumber() {
        return shortMessage().getData1();
    }
}
