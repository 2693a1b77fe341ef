package com.ixledex.songbook;

/**
 * Defaults to no sharps or flats, major. The setters accept any int; nothing enforces the ranges
 * noted on the fields.
 */
public class SBKeyInfo {

    private int key;        // Pitch class of the tonic, 0 (C) to 11 (B)
    private int tonality;   // 0 - major, 1 - minor

    public SBKeyInfo() {
        key = 0;        // C
        tonality = 0;   // 0 - major, 1 - minor
    }

    public SBKeyInfo(int key, int tonality) {
        setKey(key);
        setTonality(tonality);
    }

    public int getKey() {
        return key;
    }
    public void setKey(int key) {
        this.key = key;
    }
    public int getTonality() {
        return tonality;
    }
    public void setTonality(int tonality) {
        this.tonality = tonality;
    }
}
