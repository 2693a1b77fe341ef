// Stand-in for the android-midi-lib class MidiUtil, handing on to javax.sound.midi.
package com.leff.midi.util;

public final class MidiUtil {

    private MidiUtil() {
    }

    // mpqn is microseconds per quarter note, resolution ticks per quarter note.
    public static double ticksToMs(long ticks, int mpqn, int resolution) {
        return ticks * (double) mpqn / (resolution * 1000.0);
    }

    public static double msToTicks(long ms, int mpqn, int resolution) {
        return ms * 1000.0 * resolution / mpqn;
    }
}
