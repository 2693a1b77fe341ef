/*
 * Holds a song's key information and forwards the key and tonality getters and setters to its
 * SBKeyInfo; after releaseMetaInfo those forwarding calls throw a NullPointerException.
 */
package com.ixledex.songbook;

public class SBMetaInfo {
    private SBKeyInfo keyInfo = new SBKeyInfo();

    public void releaseMetaInfo() {
        keyInfo = null;
    }

    public SBKeyInfo getKeyInfo() {
        return keyInfo;
    }
    public void setKeyInfo(SBKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }
    public int getKey() {
        return keyInfo.getKey();
    }
    public void setKey(int key) {
        keyInfo.setKey(key);
    }
    public int getTonality() {
        return keyInfo.getTonality();
    }
    public void setTonality(int tonality) {
        keyInfo.setTonality(tonality);
    }
}
