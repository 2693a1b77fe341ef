/*
 * Describes one time-signature section of a song: where it starts as a timestamp and in ticks, its
 * beats per bar and beat unit, the library TimeSignature event it came from, its bar number and
 * its duration. The setters store values without checks.
 */
package com.ixledex.songbook;

import com.leff.midi.event.meta.TimeSignature;

public class SBTimeSignature {

    private double timestamp;
    private int beatsinbar;
    private int basebeat;
    private TimeSignature event;
    private double duration;
    private long startTicks;
    private long endTicks;  // Long.MAX_VALUE
    private int bar;

    public SBTimeSignature(double timestamp, int beats, int base, TimeSignature signature) {
        // Until setEndTicks is called, endTicks is the largest long, which compares greater than
        // any real tick; startTicks and duration start at Java's default of 0.
        endTicks = Long.MAX_VALUE;
        setTimestamp(timestamp);
        setBeatsinbar(beats);
        setBasebeat(base);
        setEvent(signature);
        setBar(0);
    }

    public double getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(double ts) {
        this.timestamp = ts;
    }
    public int getBeatsinbar() {
        return beatsinbar;
    }
    public void setBeatsinbar(int beats) {
        this.beatsinbar = beats;
    }
    public int getBasebeat() {
        return basebeat;
    }
    public void setBasebeat(int base) {
        this.basebeat = base;
    }
    public TimeSignature getEvent() {
        return event;
    }
    public void setEvent(TimeSignature event) {
        this.event = event;
    }
    public double getDuration() { return duration; }
    public void setDuration(double duration) { this.duration = duration; }
    public long getStartTicks() { return startTicks; }
    public void setStartTicks(long startTicks) { this.startTicks = startTicks; }
    public long getEndTicks() { return endTicks; }
    public void setEndTicks(long endTicks) { this.endTicks = endTicks; }
    public int getBar() { return bar; }
    public void setBar(int bar) { this.bar = bar; }
}
