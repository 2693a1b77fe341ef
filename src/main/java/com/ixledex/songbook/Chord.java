package com.ixledex.songbook;

/**
 * A detected chord. key is the root's pitch class (0 to 11), type the chord type, an index into
 * ChordGuesser.chordNotes (0 major, 1 minor, 2 augmented, 3 diminished). beat is the music
 * timestamp where it starts.
 */
public class Chord {

    private static final String[] suffixes = { "", "m", "aug", "dim" };
    private static final String[] sharpNames = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

    private int key;
    private int type;
    private double beat;
    private int track;

    public Chord(int key, int type) {
        this.key = key;
        this.type = type;
    }

    public int getKey() {
        return key;
    }

    public int getType() {
        return type;
    }

    public double getBeat() {
        return beat;
    }
    public void setBeat(double beat) {
        this.beat = beat;
    }

    public int getTrack() {
        return track;
    }
    public void setTrack(int track) {
        this.track = track;
    }

    /**
     * The root spelled with flats in the song's flat keys (SBMidiFile.flatkey) and with sharps in
     * the others, as SongView spells note heads, then the type's suffix.
     */
    public String getChordName(int songKey) {
        for (int k : SBMidiFile.flatkey)
            if (songKey == k)
                return SBMidiFile.getKeyName(key) + suffixes[type];
        return sharpNames[key] + suffixes[type];
    }
}
