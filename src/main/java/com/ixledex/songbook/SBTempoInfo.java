/*
 * Records one tempo change: the tick and millisecond at which it takes effect and the tempo from
 * there on, in microseconds per quarter note. All three are plain mutable values; the setters
 * store them without checks.
 */
package com.ixledex.songbook;

public class SBTempoInfo {

    private int mpqn;       // Microseconds per quarter note
    private long tick;      // MIDI tick
    private int ms;         // millisecond

    public SBTempoInfo(int mpqn, long tick, int ms) {
        this.mpqn = mpqn;
        setTick(tick);
        setMs(ms);
    }

    public long getTick() {
        return tick;
    }
    public void setTick(long tick) {
        this.tick = tick;
    }
    public int getMs() {
        return ms;
    }
    public void setMs(int ms) {
        this.ms = ms;
    }
    public int getMpqn() {
        return mpqn;
    }
    public void setMpqn(int mpqn) {
        this.mpqn = mpqn;
    }

    @Override
    public String toString() {
        return "TempoInfo = (tick = " + tick + ", ms = " + ms + ", mpqn = " + mpqn + ")";
    }
}
