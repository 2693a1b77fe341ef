// Stand-in for the android-midi-lib class TrackName, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import javax.sound.midi.MetaMessage;

public class TrackName extends MetaEvent {

    public TrackName(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    public String getTrackName() {
        return text();
    }
}
