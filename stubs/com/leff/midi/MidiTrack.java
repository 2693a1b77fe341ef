// Stand-in for the android-midi-lib class MidiTrack, handing on to javax.sound.midi.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MidiTrack {

    private final ArrayList<MidiEvent> events = new ArrayList<>();
    private final List<MidiEvent> view = Collections.unmodifiableList(events);

    public MidiTrack() {
    }

    // In tick order; read-only, since insertEvent keeps that order.
    public List<MidiEvent> getEvents() {
        return view;
    }

    // Goes after every event with the same or an earlier tick.
    public void insertEvent(MidiEvent event) {
        int lo = 0, hi = events.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (events.get(mid).getTick() <= event.getTick()) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        events.add(lo, event);
    }
}
