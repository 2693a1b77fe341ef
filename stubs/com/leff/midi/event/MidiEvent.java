// Stand-in for the android-midi-lib class MidiEvent, handing on to javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.MidiMessage;

public abstract class MidiEvent {

    // The javax message this event came from; setters rewrite it in place, so the
    // sequence it belongs to is written with the change.
    protected final MidiMessage message;
    private final long tick;
    private final long delta;

    protected MidiEvent(long tick, long delta, MidiMessage message) {
        this.tick = tick;
        this.delta = delta;
        this.message = message;
    }

    public long getTick() {
        return tick;
    }

    // Ticks since the previous event of the track it was read from.
    public long getDelta() {
        return delta;
    }
}
