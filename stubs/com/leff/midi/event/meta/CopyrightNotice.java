// Stand-in for the android-midi-lib class CopyrightNotice, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import javax.sound.midi.MetaMessage;

public class CopyrightNotice extends MetaEvent {

    public CopyrightNotice(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    public String getNotice() {
        return text();
    }
}
