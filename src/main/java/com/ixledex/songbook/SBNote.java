/*
 * Holds one note's start timestamp, duration and note number, plus an optional list of extra notes
 * that stays null for a single note; SBMidiPlayer treats it as sounding from timestamp up to
 * timestamp plus duration.
 */
package com.ixledex.songbook;

import java.util.ArrayList;

public class SBNote {

    private double mTimestamp;
    private double mDuration;
    private int mNote;
    private ArrayList<Integer> notes;

    public SBNote(double timestamp, double duration, int number) {
        mTimestamp = timestamp;
        mDuration = duration;
        mNote = number;
        setNotes(null);
    }

    public double getTimestamp() {
        return mTimestamp;
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    public double getDuration() {
        return mDuration;
    }

    public int getNote() {
        return mNote;
    }

    public ArrayList<Integer> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<Integer> notes) {
        this.notes = notes;
    }
}
