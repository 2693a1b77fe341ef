// Stand-in for the android-midi-lib class TimeSignature, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import javax.sound.midi.MetaMessage;

public class TimeSignature extends MetaEvent {

    private static final int TYPE = 0x58;

    // 4/4 at tick 0: numerator, denominator as a power of two, clocks per click, 32nds per quarter.
    public TimeSignature() {
        super(0, 0, newMessage(TYPE, new byte[] { 4, 2, 24, 8 }));
    }

    public TimeSignature(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    public int getNumerator() {
        return data()[0] & 0xFF;
    }

    public int getRealDenominator() {
        return 1 << (data()[1] & 0xFF);
    }
}
