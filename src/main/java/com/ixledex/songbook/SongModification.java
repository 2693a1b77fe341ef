/*
 * Callbacks telling a listener which refreshes a song or tag edit needs.
 */
package com.ixledex.songbook;

public interface SongModification {
   public void onSongUpdated( boolean needPageUpdate, boolean needMidUpdate, boolean needSpeedUpdate, boolean needNotationUpdate );
   public void onTagUpdated( boolean songNameChanged, boolean artistChanged );
}
