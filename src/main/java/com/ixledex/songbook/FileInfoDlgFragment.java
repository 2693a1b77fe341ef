/*
 * Edits one song's title, artist and tag membership in a dialog. Storage provides every tag and
 * the tags already assigned to the song. The tag list shows a checkbox per tag, and clicks or the
 * add button change a working selection and mark it dirty. OK writes the title and artist only
 * when they differ, replaces the song's tag links if the selection is dirty, and then reports both
 * outcomes to the listener. Cancel writes nothing more, though a tag created with the add button
 * is already stored at that point.
 */
package com.ixledex.songbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FileInfoDlgFragment extends DialogFragment {
    private SongItem         songItem;
    /**
     * Receives onTagUpdated after OK. It may stay null if only setSongItem was called.
     */
    private SongModification listener;

    private TextView         titleTV;
    private TextView         artistTV;

    private ListView         list;
    private ArrayAdapter<ListItem> listAdapter;
    /**
     * Every tag from storage, in display order. The adapter reads rows by position from this list.
     */
    private ArrayList<ListItem>    tags;
    /**
     * Working selection that starts as the song's stored tags. Membership is tested by list id
     * when rows are drawn or clicked, and by title when a tag is added by name.
     */
    private ArrayList<ListItem>    selectedTags;

    private TextView         tagTV;
    /**
     * Set by any tag click or successful add, even if a click is later undone. It alone decides
     * whether OK rewrites the song's tag links.
     */
    private boolean          tagsDirty;

    public FileInfoDlgFragment () {
        songItem = null;
        listener = null;

        tagsDirty = false;
    }

    public void setSongItem (SongItem songItem_ref) {
        songItem = songItem_ref;
    }

    public void setListener (SongModification updater) {
        listener = updater;
    }

    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation) without the setters: the activity's song and
        // the activity as listener, as the activity hands them in.
        if (songItem == null) {
            // Both the song and the listener are taken only when no song was set, so a listener
            // passed with a song is never overwritten.
            songItem = SongbookActivity.selectedSongItem;
            listener = (SongModification) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.file_info, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setTitle (R.string.menu_info)
            .setView (content)
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // True only when the title or artist was written, so the listener can tell
                        // a song change apart from a tag-only change.
                        boolean saveReq = false;

                        if (! songItem.getTitle().equals(titleTV.getText().toString()) ||
                            // The field is left empty for the unknown artist.
                            ! (songItem.getArtist().equals("unknown artist") ? "" : songItem.getArtist()).equals(artistTV.getText().toString())) {
                            saveReq = true;
                            songItem.setTitle(titleTV.getText().toString());
                            songItem.setArtist(artistTV.getText().toString());
                            StorageAgent.getInstance().updateSong(songItem);
                        }

                        // All existing links for the song are deleted before each selected tag is
                        // added, so the stored set ends up equal to selectedTags without a per-tag
                        // comparison.
                        if (tagsDirty) {
                            ArrayList<ListItem> listItems = StorageAgent.getInstance().getListBySongId(songItem.getSongId());
                            for (int i = 0; i < listItems.size(); i++) {
                                StorageAgent.getInstance().deleteListItem(songItem.getSongId(), listItems.get(i).getListId());
                            }
                            for (int i = 0; i < selectedTags.size(); i ++) {
                                StorageAgent.getInstance().addListItem (songItem.getSongId(), selectedTags.get(i).getListId());
                            }
                        }

                        if (listener != null) {
                            listener.onTagUpdated (saveReq, tagsDirty);
                        }
                    }
                }
            )
            .setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int id) {
                    // Nothing to do here.
                }
            }
            );

        titleTV = (TextView)content.findViewById(R.id.title);
        titleTV.setText (songItem.getTitle());

        artistTV = (TextView)content.findViewById(R.id.artist);
        // The "unknown artist" placeholder is shown as an empty field, which matches the
        // comparison made when OK is pressed.
        if (! songItem.getArtist().equals("unknown artist")) {
            artistTV.setText (songItem.getArtist());
        }

        list = (ListView)content.findViewById(R.id.list_tags);

        tags = StorageAgent.getInstance().getList();
        selectedTags = StorageAgent.getInstance().getListBySongId(songItem.getSongId());

        listAdapter = new ArrayAdapter<ListItem>(getActivity().getApplicationContext(), R.layout.tags_list_item, tags) {
            public View getView (int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the checkbox is cleared and then recomputed from
                // selectedTags each time rather than trusting its previous state.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.tags_list_item, null);
                }
                TextView listItem = (TextView)convertView.findViewById(R.id.title);
                listItem.setText(tags.get(position).getTitle());

                CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.checkbox);
                checkbox.setChecked(false);
                for (int i = 0; i < selectedTags.size(); i ++) {
                    if (tags.get(position).getListId() == selectedTags.get(i).getListId()) {
                        checkbox.setChecked(true);
                    }
                }

                Log.d("Songbook+", "view = " + position);
                return convertView;
            }
        };

        list.setAdapter (listAdapter);
        list.setOnItemClickListener (new TagsItemClickListener());
        // Each row is measured unconstrained and the heights are summed, plus one divider between
        // each pair of rows, so the list shows every row at full height inside the dialog. For
        // example, 3 rows of 48 px with 2 px dividers give 3*48 + 2*2 = 148.
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i ++) {
            View listItem = listAdapter.getView(i, null, list);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight + (list.getDividerHeight() * (list.getCount() -1) );
        list.setLayoutParams(params);

        tagTV = (TextView)content.findViewById(R.id.add_tag);

        Button button = (Button)content.findViewById(R.id.add_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // The field is cleared before the check, so even blank input empties it.
                // Whitespace-only input counts as empty after trim.
                String newTag = tagTV.getText().toString().trim();
                tagTV.setText (null);
                if (newTag.equals ("")) {
                    return;
                }

                long listId = StorageAgent.getInstance().addList (newTag);
                // When addList returns -1, the comment treats the title as already stored. The tag
                // is then found by title and selected unless already selected. If no tag with that
                // title is loaded, nothing changes.
                if (listId == -1) {
                    // In case the tag is already in the table
                    ListItem tag = null;
                    for (int i = 0; i < tags.size(); i ++) {
                        if (tags.get(i).getTitle().equals(newTag)) {
                            tag = tags.get(i);
                            break;
                        }
                    }
                    if (tag != null) {
                        boolean hit = false;
                        for (int i = 0; i < selectedTags.size(); i ++) {
                            if (selectedTags.get(i).getTitle().equals(newTag)) {
                                hit = true;
                                break;
                            }
                        }
                        if (! hit) {
                            selectedTags.add (tag);
                            listAdapter.notifyDataSetChanged ();
                            tagsDirty = true;
                        }
                    }
                } else {
                    // A new tag is appended to both the full list and the selection, so it shows
                    // as a checked row.
                    ListItem tag = new ListItem (listId, newTag);
                    tags.add (tag);
                    selectedTags.add (tag);
                    listAdapter.notifyDataSetChanged ();
                    tagsDirty = true;
                }

                // Repeats the height calculation because the row count may have grown.
                int totalHeight = 0;
                for (int i = 0; i < listAdapter.getCount(); i ++) {
                    View listItem = listAdapter.getView(i, null, list);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = list.getLayoutParams();
                params.height = totalHeight + (list.getDividerHeight() * (list.getCount() -1) );
                list.setLayoutParams(params);
            }
        });
        return builder.create();
    }

    private class TagsItemClickListener implements ListView.OnItemClickListener {
        /**
         * Toggles by the checkbox's current shown state. Unchecking drops every selected entry
         * with that row's list id, and checking adds the row's tag and ticks the box.
         */
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
            if (checkbox.isChecked()) {
                long listId = tags.get(position).getListId();
                for (int i = 0; i < selectedTags.size(); i ++) {
                    if (listId == selectedTags.get(i).getListId()) {
                        selectedTags.remove(i);
                    }
                }
                checkbox.setChecked(false);
            } else {
                selectedTags.add(tags.get(position));
                checkbox.setChecked(! checkbox.isChecked());
            }
            tagsDirty = true;
        }
    }
}
