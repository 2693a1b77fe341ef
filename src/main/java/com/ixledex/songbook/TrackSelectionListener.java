package com.ixledex.songbook;

/**
 * Notified when the track choice changes; bass and octave describe it.
 */
public interface TrackSelectionListener {
	public void onChangeTrack(boolean bass, int octave);
}
