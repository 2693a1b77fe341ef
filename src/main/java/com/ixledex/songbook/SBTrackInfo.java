package com.ixledex.songbook;

import java.util.Locale;

/**
 * One track that has notes: its name, its General MIDI program (-1 when it has none) and its index
 * in the file's track list.
 */
public class SBTrackInfo {

    private static final String[] families = { "Piano", "Chromatic Percussion", "Organ", "Guitar",
            "Bass", "Strings", "Ensemble", "Brass", "Reed", "Pipe", "Synth Lead", "Synth Pad",
            "Synth Effects", "Ethnic", "Percussive", "Sound Effects" };

    /**
     * Rank of each family for the melody guess: lead-like families first, then the other melodic
     * ones up to 10. Bass, pads, effects and percussion rank 11 and up and can never win.
     */
    private static final int[] familyRanks = { 4, 6, 7, 8, 11, 9, 5, 3, 2, 2, 1, 12, 13, 10, 14, 15 };

    private String name;
    private int program;
    private int trackIndex;

    public SBTrackInfo(String name, int program, int trackIndex) {
        this.name = name;
        this.program = program;
        this.trackIndex = trackIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getTitle() {
        if (name == null || name.trim().equals(""))
            return "Track " + trackIndex;
        return name;
    }

    public String getInstrumentName() {
        if (program < 0)
            return "";
        return families[(program / 8) % 16];
    }

    public boolean isBassTrack() {
        return (program >= 32 && program <= 39) || lowerName().contains("bass");
    }

    /**
     * Lower is a likelier melody track: a voice, vocal, melody or lead name ranks 0, voices and
     * lead-like programs come next, and bass, drums and tracks with no program rank 11 and up.
     */
    public int getRank() {
        String n = lowerName();
        if (n.contains("voice") || n.contains("vocal") || n.contains("melody") || n.contains("lead"))
            return 0;
        if (isBassTrack())
            return 11;
        if (n.contains("drum") || n.contains("perc"))
            return 14;
        if (program < 0)
            return 16;
        // Choir Aahs, Voice Oohs and Synth Voice sing like a lead.
        if (program >= 52 && program <= 54)
            return 1;
        return familyRanks[(program / 8) % 16];
    }

    private String lowerName() {
        return name == null ? "" : name.toLowerCase(Locale.US);
    }
}
