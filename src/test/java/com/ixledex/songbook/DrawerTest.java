/*
 * Robolectric tests of the navigation drawer. Songs and tags are saved through StorageAgent, the
 * activity is started, and the drawer's rows and header spinner are checked after each selection
 * or click. The first three spinner entries switch between songs by title, artists and tags, each
 * sorted regardless of case. Opening a tag adds a fourth entry naming it, which goes away when
 * another list is chosen. Clicking a song on any list makes it the selected song and the action
 * bar title.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final StorageAgent agent = StorageAgent.getInstance();

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    /**
     * Saves one song per title with the artist at the same index, and returns their ids in that
     * order so that tests can tag them.
     */
    private long[] library(String[] titles, String[] artists) throws Exception {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            SongItem song = TestKit.song(titles[i]);
            song.setArtist(artists[i]);
            agent.updateSong(song);
            ids[i] = song.getSongId();
        }
        return ids;
    }

    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads each row's title from the inflated view, so the test sees the text the drawer
        // shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static void select(SongbookActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.list_header_spinner)).setSelection(position);
        TestKit.idle();
    }

    private static void click(ListView list, int position) {
        // The position doubles as the row id; no child view is passed.
        list.performItemClick(null, position, position);
        TestKit.idle();
    }

    @Test
    public void headerSpinnerListsSongsArtistsAndTags() throws Exception {
        long[] ids = library(new String[] {"banana", "Apple", "cherry"}, new String[] {"", "zed", "Abba"});
        long rock = agent.addList("Rock");
        agent.addList("ballads");
        agent.addListItem(ids[2], rock);
        SongbookActivity activity = TestKit.start();
        ListView list = TestKit.drawer(activity);
        Spinner spinner = (Spinner) activity.findViewById(R.id.list_header_spinner);

        assertEquals(List.of("Apple", "banana", "cherry"), rows(list));
        select(activity, 1);
        // The song with an empty artist is listed as "unknown artist", after the named artists.
        assertEquals(List.of("Abba", "zed", "unknown artist"), rows(list));
        select(activity, 2);
        assertEquals(List.of("ballads", "Rock"), rows(list));

        // Row 1 is "Rock", the tag that holds cherry; opening it shows only that song.
        click(list, 1);
        assertEquals(4, spinner.getCount());
        assertEquals("Tags > Rock", spinner.getSelectedItem());
        assertEquals(List.of("cherry"), rows(list));

        // Going back to the song list drops the tag's spinner entry again.
        select(activity, 0);
        assertEquals(3, spinner.getCount());
    }

    @Test
    public void choosingASongOnAnyListShowsIt() throws Exception {
        long[] ids = library(new String[] {"Apple", "banana"}, new String[] {"zed", "Abba"});
        agent.addListItem(ids[1], agent.addList("Fruit"));
        SongbookActivity activity = TestKit.start();
        ListView list = TestKit.drawer(activity);
        // With no song selected yet, the first song by title is shown.
        assertEquals("Apple", activity.getActionBar().getTitle());

        click(list, 1);
        assertEquals("banana", activity.getActionBar().getTitle());
        SBMidiFile midi = TestKit.songView(activity).getMidiFile();
        // The stored test MIDI must parse to 16 notes and the chord names C, F, G, C.
        assertEquals(16, midi.getNotes().size());
        List<String> chords = new ArrayList<>();
        for (Chord chord : midi.getChords())
            chords.add(chord.getChordName(0));
        assertEquals(List.of("C", "F", "G", "C"), chords);

        // Artists sort as Abba, zed, so row 1 is zed's song, Apple.
        select(activity, 1);
        click(list, 1);
        assertEquals("Apple", activity.getActionBar().getTitle());
        // On the tag list, the first click opens Fruit and the second picks its only song, banana.
        select(activity, 2);
        click(list, 0);
        click(list, 0);
        assertEquals("banana", SongbookActivity.selectedSongItem.getTitle());
        assertEquals("banana", activity.getActionBar().getTitle());
    }
}
