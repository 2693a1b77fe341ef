/*
 * Holds one song's file name, identity, title and artist together with its view and playback
 * settings, starting from fixed defaults. The copy constructor duplicates every field, and
 * getArtist returns a placeholder when the artist is empty.
 */
package com.ixledex.songbook;

public class SongItem {
    /**
     * -1 until an id is assigned with setSongId.
     */
    private long songId = -1;
    private String title = "";
    private String artist = "";
    /**
     * -1 for both tracks means none chosen yet; the settings dialog then shows "None" for them.
     */
    private int trebleTrack = -1;
    private int bassTrack = -1;
    private int octave = 0;
    /**
     * 2 is the narrow position of the dialog's bar width slider, 1 the wide one.
     */
    private int barWidth = 2;
    /**
     * 0 and 1 match the dialog's treble and bass buttons; 2 and 3 both show as "both".
     */
    private int clef = 0;
    private double speed = 1.0;
    private int transpose = 0;
    private int instrument = 0;
    private int guitarOctave = 0;
    /**
     * 0 tells the dialog to use the screen's display density instead of a stored value.
     */
    private float density = 0;

    private String filename;

    public SongItem(String filename) {
        this.filename = filename;
    }

    /**
     * Copies each field one by one; the strings are shared, which is harmless since Java strings
     * cannot change.
     */
    public SongItem(SongItem song) {
        this.songId = song.songId;
        this.title = song.title;
        this.artist = song.artist;
        this.trebleTrack = song.trebleTrack;
        this.bassTrack = song.bassTrack;
        this.octave = song.octave;
        this.barWidth = song.barWidth;
        this.clef = song.clef;
        this.speed = song.speed;
        this.transpose = song.transpose;
        this.instrument = song.instrument;
        this.guitarOctave = song.guitarOctave;
        this.density = song.density;
        this.filename = song.filename;
    }

    public long getSongId() {
        return songId;
    }
    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only an empty string is replaced; the placeholder is returned but never stored, so setArtist
     * values come back unchanged.
     */
    public String getArtist() {
        if (artist.equals( "" )) {
            return "unknown artist";
        } else {
            return artist;
        }
    }
    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getTrebleTrack() {
        return trebleTrack;
    }
    public void setTrebleTrack(int trebleTrack) {
        this.trebleTrack = trebleTrack;
    }

    public int getBassTrack() {
        return bassTrack;
    }
    public void setBassTrack(int bassTrack) {
        this.bassTrack = bassTrack;
    }

    public int getOctave() {
        return octave;
    }
    public void setOctave(int octave) {
        this.octave = octave;
    }

    public int getBarWidth() {
        return barWidth;
    }
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public int getClef() {
        return clef;
    }
    public void setClef( int clef) {
        this.clef = clef;
    }

    public double getSpeed() {
        return speed;
    }
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public int getTranspose() {
        return transpose;
    }
    public void setTranspose(int transpose) {
        this.transpose = transpose;
    }

    public String getFilename() {
        return filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getInstrument() {
        return instrument;
    }
    public void setInstrument(int instrument) {
        this.instrument = instrument;
    }

    public int getGuitarOctave() {
        return guitarOctave;
    }
    public void setGuitarOctave(int guitarOctave) {
        this.guitarOctave = guitarOctave;
    }

    public float getDensity() {
        return density;
    }
    public void setDensity(float density) {
        this.density = density;
    }
}
