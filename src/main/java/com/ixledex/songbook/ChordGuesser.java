/*
 * Guesses which chord a set of weighted pitch classes forms within a song key, and decides whether
 * two chords count as the same. A lazily created singleton precomputes, for each of the 12 roots
 * and 4 chord types, which of the 12 pitch classes belong to the chord. getChord scores the seven
 * chords on the key's scale degrees against the input. isSameChord counts the pitch classes on
 * which two chords differ.
 */
package com.ixledex.songbook;

public class ChordGuesser {
    static final int     chordTypes = 4;
    /**
     * One row per chord type, indexed by semitones above the root, with 1 marking a chord tone.
     * The row order is the type number used by chordsMap and by Chord.
     */
    static final int[][] chordNotes = { { 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0 },      // Major
                                        { 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0 },      // Minor
                                        { 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0 },      // Augmented
                                        { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 } };    // Diminished

    private int[][][] chordsMap;

    /**
     * Double-checked locking: volatile makes the fully built instance visible to other threads,
     * and the inner check stops two threads from both constructing it.
     */
    private static volatile ChordGuesser uniqueInstance = null;

    public static ChordGuesser getInstance () {
        if (uniqueInstance == null) {
            synchronized (ChordGuesser.class) {
                if (uniqueInstance == null)
                    uniqueInstance = new ChordGuesser ();
            }
        }
        return uniqueInstance;
    }

    private ChordGuesser () {
        chordsMap = new int[12][chordTypes][12];

        for (int key = 0; key < 12; key ++) {
            for (int chord = 0; chord < chordTypes; chord ++) {
                for (int note = 0; note < 12; note ++) {
                    // Rotates each template to its root. For root 2, note 6 reads template index
                    // (6+12-2)%12 = 4, the major third, so D major includes pitch class 6.
                    chordsMap[key][chord][note] = chordNotes[chord][(note + 12 - key) % 12];
                }
            }
        }
    }

    public Chord getChord (int[] notes, int key) {
        int hit_key = -1;
        int hit_chord = -1;
        int hit_score = -100;

        // Pairs of semitone offset from the key and chord type row. With the row labels these are
        // the major, minor and diminished chords on each degree of a major scale.
        int[][] chord_notes = { { 0, 0 }, { 2, 1 }, { 4, 1 }, { 5, 0 }, { 7, 0 }, { 9, 1 }, { 11, 3 } };
        for (int cnt = 0; cnt < chord_notes.length; cnt ++) {
            int score = 0;
            // Input notes outside the chord cost their weight, chord tones absent from the input
            // cost 1, and shared notes add the weight. With key 0 and notes 0, 4, 7 at weight 1, C
            // major scores 3, while A minor gains 2 and loses 1 each for 7 and 9, scoring 0.
            for (int note = 0; note < 12; note ++) {
                int map_note = chordsMap[(key + chord_notes[cnt][0]) % 12][chord_notes[cnt][1]][note];

                if ((notes[note] != 0) && (map_note == 0)) {
                    score -= notes[note];
                    continue;
                }
                if ((notes[note] == 0) && (map_note != 0)) {
                    score -= map_note;
                    continue;
                }
                score += notes[note] * map_note;
            }

            // Strict comparison keeps the earlier candidate on a tie.
            if (score > hit_score) {
                hit_score = score;
                hit_key = (key + chord_notes[cnt][0]) % 12;
                hit_chord = chord_notes[cnt][1];
            }
        }

        // A best score under 2 yields null, so at least two matching weighted notes are needed.
        if ((hit_score >= 2) && (hit_key != -1) && (hit_chord != -1)) {
            return new Chord (hit_key, hit_chord);
        } else {
            return null;
        }
    }

    /**
     * Counts the pitch classes where the two chords differ. The same root tolerates up to 2
     * differences and different roots only 1, so C major and C minor (which differ at 3 and 4)
     * match, but C major and A minor (which differ at 7 and 9) do not. Keys must be 0 to 11 and
     * types 0 to 3.
     */
    public boolean isSameChord (Chord chord, Chord _chord) {
        int score = 0;

        for (int note = 0; note < 12; note ++) {
            if (chordsMap[chord.getKey()][chord.getType()][note] != chordsMap[_chord.getKey()][_chord.getType()][note]) {
                score ++;
            }
        }
        if (chord.getKey() == _chord.getKey()) {
            if (score > 2) {
                return false;
            }
        } else {
            if (score > 1) {
                return false;
            }
        }

        return true;
    }
}
