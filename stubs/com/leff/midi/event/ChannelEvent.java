// Stand-in for the android-midi-lib class ChannelEvent, handing on to javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

public class ChannelEvent extends MidiEvent {

    public ChannelEvent(long tick, long delta, ShortMessage message) {
        super(tick, delta, message);
    }

    public int getChannel() {
        return shortMessage().getChannel();
    }

    protected ShortMessage shortMessage() {
        return (ShortMessage) message;
    }

    // Replaces the first data byte, clamped to the 0-127 a MIDI data byte can hold.
    protected void setData1(int value) {
        ShortMessage m = shortMessage();
        try {
            m.setMessage(m.getCommand(), m.getChannel(), Math.max(0, Math.min(127, value)), m.getData2());
        } catch (InvalidMidiDataException e) {
            throw new IllegalStateException(e);
        }
    }
}
