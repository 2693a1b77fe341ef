package com.ixledex.songbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lists the song's tracks as a single choice for the treble or the bass staff. A choice is handed
 * to the listener as a position in the list, and closes the picker.
 */
public class TrackSelectionDlgFragment extends DialogFragment {
    private ArrayList<SBTrackInfo> tracks = null;
    private boolean treble = true;
    private int selectedTrack = -1;
    private TrackSelectionListener trackListener = null;

    public void setTracks(ArrayList<SBTrackInfo> tracks) {
        this.tracks = tracks;
    }

    public void setTypes(boolean treble) {
        this.treble = treble;
    }

    public void setSelectedTrack(int position) {
        selectedTrack = position;
    }

    public void setTrackListener(TrackSelectionListener listener) {
        trackListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("treble", treble);
        outState.putInt("selectedTrack", selectedTrack);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation) without the setters: the settings dialog's
        // tracks and the settings dialog as listener, as it hands them in.
        if (trackListener == null) {
            SettingsDlgFragment settings = (SettingsDlgFragment) getFragmentManager().findFragmentByTag("settings");
            tracks = settings.tracks;
            trackListener = settings;
            treble = savedInstanceState.getBoolean("treble");
            selectedTrack = savedInstanceState.getInt("selectedTrack");
        }
        // Labelled as SettingsDlgFragment labels its track fields.
        String[] labels = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            labels[i] = tracks.get(i).getTitle();
            if (!tracks.get(i).getInstrumentName().equals("")) {
                labels[i] += " - " + tracks.get(i).getInstrumentName();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(treble ? R.string.treble_track : R.string.bass_track)
                .setSingleChoiceItems(labels, selectedTrack, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trackListener.onChangeTrack(treble, which);
                        dismiss();
                    }
                });
        return builder.create();
    }
}
