// Stand-in for the android-midi-lib class TextualMetaEvent, handing on to javax.sound.midi.
package com.leff.midi.event.meta;

import javax.sound.midi.MetaMessage;

// Text (meta type 1) and lyric (type 5) events only.
public class TextualMetaEvent extends MetaEvent {

    public TextualMetaEvent(long tick, long delta, MetaMessage message) {
        super(tick, delta, message);
    }

    public String getText() {
        return text();
    }
}
