// Stand-in for the android-midi-lib class Tempo, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import javax.sound.midi.MetaMessage;

public class Tempo extends MetaEvent {

    private static final int TYPE = 0x51;

    // A standalone tempo with a message of its own, not part of any sequence.
    public Tempo(long tick, long delta, int mpqn) {
        super(tick, delta, newMessage(TYPE, bytes(mpqn)));
    }

    public Tempo(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    public int getMpqn() {
        byte[] d = data();
        return (d[0] & 0xFF) << 16 | (d[1] & 0xFF) << 8 | (d[2] & 0xFF);
    }

    public float getBpm() {
        return 60000000f / getMpqn();
    }

    public void setBpm(float bpm) {
        setData(bytes((int) Math.round(60000000.0 / bpm)));
    }

    // Three big-endian bytes, clamped to the range they can hold.
    private static byte[] bytes(long mpqn) {
        int v = (int) Math.max(1, Math.min(0xFFFFFF, mpqn));
        return new byte[] { (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }
}
