package com.ixledex.songbook;

/**
 * Notified when the track choice changes: for the treble staff or the bass one, and the chosen
 * position in the track list.
 */
public interface TrackSelectionListener {
	public void onChangeTrack(boolean treble, int selIndex);
}
