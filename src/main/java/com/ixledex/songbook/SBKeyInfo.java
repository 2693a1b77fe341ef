package com.ixledex.songbook;

/**
 * Defaults to no sharps or flats, major. The setters accept any int; nothing enforces the ranges
 * noted on the fields.
 */
public class SBKeyInfo {

    private int key;        // Number of sharps (positive integer) or flats (negative)
    private int tonality;   // 0 - major, 1 - minor

    public SBKeyInfo() {
        key = 0;        // Number of sharps (positive integer) or flats (negative)
        tonality = 0;   // 0 - major, 1 - minor
    }

    public SBKeyInfo(int kv, int tn) {
        setKey(kv);
        setTonality(tn);
    }

    public int getKey() {
        return key;
    }
    public void setKey(int kv) {
        key = kv;
    }
    public int getTonality() {
        return tonality;
    }
    public void setTonality(int tn) {
        tonality = tn;
    }
}
