// Stand-in for the android-midi-lib class MetaEvent, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;

public abstract class MetaEvent extends MidiEvent {

    protected MetaEvent(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    protected byte[] data() {
        return ((MetaMessage) message).getData();
    }

    // Text payloads are decoded with the platform charset.
    protected String text() {
        return new String(data());
    }

    // Rewrites the wrapped message in place with the same type.
    protected void setData(byte[] data) {
        MetaMessage m = (MetaMessage) message;
        try {
            m.setMessage(m.getType(), data, data.length);
        } catch (InvalidMidiDataException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static MetaMessage newMessage(int type, byte[] data) {
        try {
            return new MetaMessage(type, data, data.length);
        } catch (InvalidMidiDataException e) {
            throw new IllegalStateException(e);
        }
    }
}
