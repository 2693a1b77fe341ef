/*
 * Shows a dialog that edits one song's track choice, clef and chord detection and, when
 * songbook.isPro() is true, its density, bar width, octave, speed, key, instrument and guitar
 * octave. onCreateDialog fills the views from songItem, tracks and keyInfo, and each slider gets a
 * listener that keeps its label text in step. Tapping a track label opens a
 * TrackSelectionDlgFragment with this fragment as its TrackSelectionListener, and onChangeTrack
 * records the chosen list position. The OK handler compares every view with songItem, writes the
 * differences and sets four flags for what changed. If any flag is set it stores the song through
 * StorageAgent and passes the flags to listener.onSongUpdated.
 */
package com.ixledex.songbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Settings dialog for one song. setSongItem, setTrackInfos and setSongbookActivity must be called
 * before the dialog is created. setKeyInfo must also be called when the pro settings are shown,
 * since onCreateDialog and the OK handler use these values without null checks. A dialog that the
 * system recreates takes them from the activity. Edits stay in the views and in the pending track
 * indices until OK, and only then is songItem changed and stored.
 */
public class SettingsDlgFragment  extends DialogFragment  implements TrackSelectionListener {
    /**
     * Changed in place by the OK handler, so any caller that holds the same object sees the new
     * values.
     */
    private SongItem songItem = null;
    /**
     * Positions in this list, not the getTrackIndex values, are what trebleTrackIndex,
     * bassTrackIndex and the track selection dialog work with.
     */
    ArrayList<SBTrackInfo> tracks = null;
    /**
     * Read only by the key slider's label, to name the key that results from the chosen transpose.
     */
    private SBKeyInfo keyInfo = null;

    private TextView trebleTV;
    private TextView bassTV;

    /**
     * Chord detection as it was when the dialog opened, so OK saves it only if the check box was
     * toggled.
     */
    private boolean orgChordDetection;
    private CheckBox checkChordDetection;

    private TextView densityTV;
    private SeekBar densitySB;

    private TextView barWidthTV;
    private SeekBar barWidthSB;

    private TextView octaveTV;
    private SeekBar octaveSB;

    private TextView speedTV;
    private SeekBar speedSB;

    private TextView keyTV;
    private SeekBar keySB;

    private TextView guitarOctaveTV;
    private SeekBar guitarOctaveSB;
    
    private RadioGroup clef;
    private RadioGroup instrument;
    /**
     * May stay null when the fragment is set up without setListener; OK then still stores the song
     * but notifies no one.
     */
    private SongModification listener = null;
    private SongbookActivity songbook = null;

    /**
     * -1 means the song's track matched no list entry and the user has not picked one; OK then
     * leaves that track unchanged.
     */
    private int trebleTrackIndex = -1;
    private int bassTrackIndex = -1;

    public SettingsDlgFragment() {

    }

    public void setSongItem (SongItem songItem) {
        this.songItem = songItem;
    }

    public void setSongbookActivity(SongbookActivity songbook) {
        this.songbook = songbook;
    }

    public void setTrackInfos (ArrayList<SBTrackInfo> tracks) {
        this.tracks = tracks;
    }

    public void setKeyInfo(SBKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public void setListener(SongModification listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation) without the setters: the same values the
        // activity hands in.
        if (songbook == null) {
            songbook = (SongbookActivity) getActivity();
            // The track list and key info come from the MIDI file of the activity's song view, and
            // the song from the activity's static selection.
            SBMidiFile midi = ((SongView) songbook.findViewById(R.id.songview)).getMidiFile();
            songItem = SongbookActivity.selectedSongItem;
            listener = songbook;
            tracks = midi.getTrackInfos();
            keyInfo = midi.getMetaInfo().getKeyInfo();
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.settings, null);
        builder.setTitle(R.string.menu_settings)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // needUpdate reaches the listener as needPageUpdate; needMidUpdate is set
                        // for tracks, chord detection, speed, key and clef switches to or from 3;
                        // needSpeedUpdate for speed and key; needNotationUpdate for clef,
                        // instrument and guitar octave.
                        boolean needUpdate = false;
                        boolean needMidUpdate = false;
                        boolean needSpeedUpdate = false;
                        boolean needNotationUpdate = false;

                        // Compares MIDI track numbers, so choosing the entry that is already in
                        // use counts as no change.
                        if (trebleTrackIndex != -1 && tracks.get(trebleTrackIndex).getTrackIndex() != songItem.getTrebleTrack()) {
                            songItem.setTrebleTrack(tracks.get(trebleTrackIndex).getTrackIndex() );
                            needUpdate = true;
                            needMidUpdate = true;
                        }

                        if (bassTrackIndex != -1 && tracks.get(bassTrackIndex).getTrackIndex() != songItem.getBassTrack()) {
                            songItem.setBassTrack(tracks.get(bassTrackIndex).getTrackIndex() );
                            needUpdate = true;
                            needMidUpdate = true;
                        }

                        // Clef 2: both staves from one track, clef 3: from separate tracks
                        if (clef.getCheckedRadioButtonId() == R.id.radio_treble && songItem.getClef() != 0) {
                            if (songItem.getClef() == 3)
                                needMidUpdate = true;
                            needUpdate = true;
                            needNotationUpdate = true;
                            songItem.setClef(0);
                        } else if (clef.getCheckedRadioButtonId() == R.id.radio_bass && songItem.getClef() != 1) {
                            if (songItem.getClef() == 3)
                                needMidUpdate = true;
                            needUpdate = true;
                            needNotationUpdate = true;
                            songItem.setClef(1);
                        } else if (clef.getCheckedRadioButtonId() == R.id.radio_both && songItem.getClef() <= 1) {
                            // Runs after the track updates above, so the new tracks decide the
                            // clef; e.g. treble track 1 and bass track 2 give clef 3.
                            if ( songItem.getBassTrack() == songItem.getTrebleTrack() ) {
                                if (songItem.getClef() == 3)
                                    needMidUpdate = true;
                                needUpdate = true;
                                needNotationUpdate = true;
                                songItem.setClef(2);
                            } else {
                                if (songItem.getClef() != 3)
                                    needMidUpdate = true;
                                needUpdate = true;
                                needNotationUpdate = true;
                                songItem.setClef(3);
                            }
                        } else if (needUpdate && songItem.getClef() > 1) {
                            if (songItem.getTrebleTrack() == songItem.getBassTrack() && songItem.getClef() == 3) {
                                songItem.setClef(2);
                            }
                            else if (songItem.getTrebleTrack() != songItem.getBassTrack() && songItem.getClef() == 2) {
                                songItem.setClef(3);
                            }
                        }

                        // Chord detection is a setting of its own, saved through the activity
                        // rather than on songItem.
                        if (orgChordDetection != checkChordDetection.isChecked()) {

                            songbook.saveChordDetection(checkChordDetection.isChecked());
                            needUpdate = true;
                            needMidUpdate = true;
                        }

                        // The pro views were only looked up when isPro() was true at creation, so
                        // this check must match that one.
                        if (songbook.isPro()) {
                            // The slider's 0..30 maps to 1.0..4.0, e.g. progress 5 gives 1.5. A
                            // stored density of 0 stands for the display density, so the slider
                            // counts as changed only if it is off that density's position.
                            float curDensity = (densitySB.getProgress() + 10)/10.0f;
                            if ( ( songItem.getDensity() == 0 && densitySB.getProgress() != Math.round((getResources().getDisplayMetrics().density-1)*10))
                                 || ( songItem.getDensity() != 0 && curDensity != songItem.getDensity() ) ) {
                                songItem.setDensity( curDensity );
                                needUpdate = true;
                            }

                            // Progress 1 stores 1 and progress 0 stores 2, the same mapping the
                            // setup code uses to show narrow and wide.
                            int curBarWidth = barWidthSB.getProgress() == 1 ? 1 : 2;
                            if (curBarWidth != songItem.getBarWidth()) {
                                songItem.setBarWidth( curBarWidth );
                                needUpdate = true;
                            }
                            // Progress 0..6 maps to an octave shift of -3..+3, e.g. progress 4
                            // gives +1.
                            if (octaveSB.getProgress() - 3 != songItem.getOctave()) {
                                songItem.setOctave( octaveSB.getProgress() - 3 );
                                needUpdate = true;
                            }

                            // Speed is compared in quarter steps: a stored 1.0 gives 4, which
                            // matches progress 3.
                            if (speedSB.getProgress() + 1 != (int)Math.round(songItem.getSpeed() * 4)) {
                                songItem.setSpeed( (speedSB.getProgress() + 1) / 4.0 );
                                needMidUpdate = true;
                                needSpeedUpdate = true;
                            }

                            // Progress 0..24 maps to a transpose of -12..+12 semitones; a key
                            // change also raises the speed flag.
                            if (keySB.getProgress() - 12 != songItem.getTranspose()) {
                                songItem.setTranspose( keySB.getProgress() - 12 );
                                needUpdate = true;
                                needMidUpdate = true;
                                needSpeedUpdate = true;
                            }

                            // Instrument 0 is piano and 1 is guitar, matching the radio buttons.
                            if (instrument.getCheckedRadioButtonId() == R.id.radio_piano &&
                                    songItem.getInstrument() != 0) {
                                songItem.setInstrument(0);
                                needNotationUpdate = true;
                            }

                            if (instrument.getCheckedRadioButtonId() == R.id.radio_guitar &&
                                    songItem.getInstrument() != 1) {
                                songItem.setInstrument(1);
                                needNotationUpdate = true;
                            }

                            // Same -3..+3 mapping as the octave slider, but only the notation flag
                            // is raised.
                            if (guitarOctaveSB.getProgress() - 3 != songItem.getGuitarOctave()) {
                                songItem.setGuitarOctave( guitarOctaveSB.getProgress() - 3 );
                                needNotationUpdate = true;
                            }

                        }

                        // Nothing is stored and no listener is called when the user pressed OK
                        // without changing anything.
                        if (needUpdate || needMidUpdate || needSpeedUpdate || needNotationUpdate) {
                            StorageAgent.getInstance().updateSong(songItem);

                            if (listener != null) {
                                listener.onSongUpdated(needUpdate, needMidUpdate, needSpeedUpdate, needNotationUpdate);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Labels keep "None" when no list entry carries the song's track number.
        trebleTV = (TextView) view.findViewById(R.id.text_treble_track);
        trebleTV.setText("None");

        bassTV = (TextView) view.findViewById(R.id.text_bass_track);
        bassTV.setText("None");

        // Finds the list position of each stored track number; e.g. entries numbered 0, 2, 5 and
        // treble track 2 give trebleTrackIndex 1. If two entries share a number, the later one
        // wins.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getTrackIndex() == songItem.getTrebleTrack()) {
                String str = tracks.get(i).getTitle();
                // The instrument name is appended only when it is not empty, giving "Title -
                // Instrument".
                if (!tracks.get(i).getInstrumentName().equals( "" ) ) {
                    str += " - " + tracks.get(i).getInstrumentName();
                }
                trebleTV.setText(str);
                trebleTrackIndex = i;
            }
            if (tracks.get(i).getTrackIndex() == songItem.getBassTrack()) {
                String str = tracks.get(i).getTitle();
                if (!tracks.get(i).getInstrumentName().equals( "" ) ) {
                    str += " - " + tracks.get(i).getInstrumentName();
                }
                bassTV.setText(str);
                bassTrackIndex = i;
            }
        }
        // true marks the treble label, false the bass label, so one listener class serves both.
        trebleTV.setOnClickListener(new TrackClickListener(true, this));
        bassTV.setOnClickListener(new TrackClickListener(false, this));

        clef = (RadioGroup) view.findViewById(R.id.radio_clef);
        // Clef 2, 3 and any other value all show the "both" button; OK later decides between 2 and
        // 3.
        switch (songItem.getClef()) {
            case 0:
                clef.check (R.id.radio_treble);
                break;
            case 1:
                clef.check (R.id.radio_bass);
                break;
            case 2:
            case 3:
            default:
                clef.check (R.id.radio_both);
                break;
        }

        checkChordDetection = (CheckBox) view.findViewById(R.id.checkbox_chord);
        // Read from StorageAgent, not from songItem, so the value is shared by all songs.
        orgChordDetection = StorageAgent.getInstance().isChordDetection();
        checkChordDetection.setChecked(orgChordDetection);

        LinearLayout proSettings = (LinearLayout) view.findViewById(R.id.pro_settings);
        LinearLayout upgradeSettings = (LinearLayout) view.findViewById(R.id.upgrade_container);
        // Either the pro panel or the upgrade panel is shown, never both.
        if (songbook.isPro()) {
            proSettings.setVisibility(View.VISIBLE);
            upgradeSettings.setVisibility(View.GONE);

            densityTV = (TextView) view.findViewById(R.id.text_display_density);
            densitySB = (SeekBar) view.findViewById(R.id.seek_display_density);
            // Max 30 gives steps of 0.1 from 1.0 to 4.0 through (progress + 10) / 10.
            densitySB.setMax(30);
            densitySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    densityTV.setText(String.valueOf((progress + 10)/10.0f));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // A stored 0 means the display density is used; e.g. 2.625 gives progress round(16.25)
            // = 16. The label shows 2.625 until the slider moves, and OK keeps 0 while progress
            // stays 16.
            float density = 0;
            if( songItem.getDensity() == 0 )
                density = getResources().getDisplayMetrics().density;
            else
                density = songItem.getDensity();

            densitySB.setProgress( Math.round((density-1)*10) );
            densityTV.setText(String.valueOf(density));

            barWidthTV = (TextView) view.findViewById(R.id.text_bar_width);
            barWidthSB = (SeekBar) view.findViewById(R.id.seek_bar_width);
            // Two positions only: 0 is narrow and 1 is wide.
            barWidthSB.setMax(1);
            barWidthSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress == 0) {
                        barWidthTV.setText(getResources().getString(R.string.narrow));
                    }
                    else {
                        barWidthTV.setText(getResources().getString(R.string.wide));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // A stored 2 is narrow; every other value shows as wide.
            if (songItem.getBarWidth() == 2 ) {
                barWidthSB.setProgress( 0 );
                barWidthTV.setText(getResources().getString(R.string.narrow));
            }
            else {
                barWidthSB.setProgress( 1 );
                barWidthTV.setText(getResources().getString(R.string.wide));
            }

            octaveTV = (TextView) view.findViewById(R.id.text_octave);
            octaveSB = (SeekBar) view.findViewById(R.id.seek_octave);
            // Seven positions for an octave shift of -3..+3.
            octaveSB.setMax(6);
            octaveSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int val = progress - 3;
                    if (val > 0)
                        octaveTV.setText("+" + val);
                    else
                        octaveTV.setText("" + val);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The listener is registered first, so when this call changes the position the label
            // is filled in from the stored octave.
            octaveSB.setProgress( songItem.getOctave() + 3 );

            speedTV = (TextView) view.findViewById(R.id.text_speed);
            speedSB = (SeekBar) view.findViewById(R.id.seek_speed);
            // Eight positions give speeds 0.25 to 2.0 in quarter steps.
            speedSB.setMax(7);
            speedSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    float val = (progress+1)/4.0f;
                    speedTV.setText("" + val);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // e.g. speed 0.5 gives round(2.0) - 1 = progress 1.
            speedSB.setProgress( (int)Math.round(songItem.getSpeed() * 4) - 1 );

            keyTV = (TextView) view.findViewById(R.id.text_key);
            keySB = (SeekBar) view.findViewById(R.id.seek_key);
            // 25 positions give transposes of -12..+12 with 12 as no change.
            keySB.setMax(24);
            keySB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int val = progress-12;
                    // Removes the stored transpose and adds the slider's, e.g. key 2, stored
                    // transpose 3 and progress 17 (val 5) give getKeyName(4).
                    String keyStr = SBMidiFile.getKeyName( keyInfo.getKey() - songItem.getTranspose() + val );
                    if (val > 0)
                        keyTV.setText(keyStr + "(+" + val + ")");
                    else
                        keyTV.setText(keyStr + "(" + val + ")");
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            keySB.setProgress( songItem.getTranspose() + 12 );

            instrument = (RadioGroup) view.findViewById(R.id.radio_grp_inst);
            // Any instrument other than 0 shows the guitar button.
            if (songItem.getInstrument() == 0)
                instrument.check (R.id.radio_piano);
            else
                instrument.check (R.id.radio_guitar);

            guitarOctaveTV = (TextView) view.findViewById(R.id.text_guitar_octave);
            guitarOctaveSB = (SeekBar) view.findViewById(R.id.seek_guitar_octave);
            guitarOctaveSB.setMax(6);
            guitarOctaveSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int val = progress - 3;
                    if (val > 0)
                        guitarOctaveTV.setText("+" + val);
                    else
                        guitarOctaveTV.setText("" + val);
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            guitarOctaveSB.setProgress( songItem.getGuitarOctave() + 3 );

        }
        else {
            proSettings.setVisibility(View.GONE);
            upgradeSettings.setVisibility(View.VISIBLE);

            // The dialog is dismissed before buyInappItem runs, so no settings are applied.
            Button upgradeBtn = (Button) view.findViewById(R.id.upgrade_btn );
            upgradeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    songbook.buyInappItem();
                }
            });
        }

        return builder.create();
    }

    /**
     * Opens the track chooser for one staff; the treble flag selects which pending index is
     * preselected and later updated.
     */
    private class TrackClickListener implements View.OnClickListener {
        private boolean treble;
        private TrackSelectionListener trackListener;

        public TrackClickListener ( boolean treble, TrackSelectionListener listener ) {
            this.treble = treble;
            this.trackListener = listener;
        }

        public void onClick(View v) {
            TrackSelectionDlgFragment trackDlg = new TrackSelectionDlgFragment();
            trackDlg.setTracks(tracks);
            trackDlg.setTypes(this.treble);

            // Preselects the pending list position, which is -1 when nothing matched and nothing
            // was chosen yet.
            int selTrackIndex = this.treble?trebleTrackIndex:bassTrackIndex;
            trackDlg.setSelectedTrack(selTrackIndex);
            trackDlg.setTrackListener(trackListener);
            trackDlg.show(getActivity().getSupportFragmentManager(),"trackselection");
        }
    }

    /**
     * Records a choice from the track chooser: selIndex is a position in tracks, and only the
     * label and the pending index change here; songItem is written on OK.
     */
    public void onChangeTrack (boolean treble, int selIndex ) {
        String str = tracks.get(selIndex).getTitle();
        if ( !tracks.get(selIndex).getInstrumentName().equals("") ) {
            str += " - " + tracks.get(selIndex).getInstrumentName();
        }
        if (treble) {
            trebleTV.setText(str);
            trebleTrackIndex = selIndex;
        }
        else {
            bassTV.setText(str);
            bassTrackIndex = selIndex;
        }
    }
}
