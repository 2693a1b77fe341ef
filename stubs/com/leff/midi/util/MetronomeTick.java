// Stand-in for the android-midi-lib class MetronomeTick, handing on to javax.sound.midi.
package com.leff.midi.util;

import com.leff.midi.event.meta.TimeSignature;

// Music time counts beats of the signature's denominator up to quarters (halves in 2/2),
// and quarter notes for denominators of 8 and up (6/8 has 3 units a bar).
public class MetronomeTick {

    private final int resolution;
    private double ticksPerUnit;

    public MetronomeTick(TimeSignature sig, int resolution) {
        this.resolution = resolution;
        setTimeSignature(sig);
    }

    public void setTimeSignature(TimeSignature sig) {
        int denominator = sig.getRealDenominator();
        ticksPerUnit = denominator <= 4 ? resolution * 4.0 / denominator : resolution;
    }

    public double getMusicTime(long ticks) {
        return ticks / ticksPerUnit;
    }

    public long getTicks(double musicTime) {
        return Math.round(musicTime * ticksPerUnit);
    }
}
