/*
 * Callbacks through which SBMidiPlayer reports the current bar, the sounding notes and the song's
 * end.
 */
package com.ixledex.songbook;

import java.util.ArrayList;

public interface SBMidiPlayerDelegate {
    public void onUpdateBar(int barNo);
    public void onPlayingNotes(ArrayList<Integer> melody, ArrayList<Integer> bass);
    public void onEndOfSong();
}
