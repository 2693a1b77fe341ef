package com.ixledex.songbook;

/**
 * One lyric or text event at a music timestamp.
 */
public class SBLyrics {

    private double mTimestamp;
    private String mText;

    public SBLyrics(double timestamp, String text) {
        mTimestamp = timestamp;
        mText = text;
    }

    public double getTimestamp() {
        return mTimestamp;
    }

    public String getText() {
        return mText;
    }
}
