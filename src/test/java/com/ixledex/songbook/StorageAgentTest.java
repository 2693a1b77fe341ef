/*
 * Exercises StorageAgent's library and tag lists on songs imported from empty files. It covers the
 * two library orders, tag names kept unique and sorted, and songs added to a tag only once. It
 * also checks that deleting a tag leaves other tags untouched.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageAgentTest {
    private final StorageAgent agent = StorageAgent.getInstance();

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
        agent.open(RuntimeEnvironment.getApplication());
    }

    /**
     * The file is empty; only its name, which becomes the title, and the artist set afterwards
     * matter here.
     */
    private SongItem song(String title, String artist) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mid");
        file.createNewFile();
        SongItem song = agent.importNewSong(file.getPath());
        song.setArtist(artist);
        agent.updateSong(song);
        return song;
    }

    private static <T> String titles(List<T> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (T item : items)
            titles.add(item instanceof SongItem ? ((SongItem) item).getTitle() : ((ListItem) item).getTitle());
        return titles.toString();
    }

    @Test
    public void libraryAndTagsAreOrderedAndKeptApart() throws Exception {
        SongItem yesterday = song("yesterday", "");
        SongItem zappa = song("Yesterday", "Zappa");
        song("Waterloo", "abba");
        SongItem help = song("help", "Beatles");
        // By title, case is ignored and Yesterday comes before yesterday. By artist, case is
        // ignored and the empty artist comes last: abba, Beatles, Zappa, then none.
        assertEquals("[help, Waterloo, Yesterday, yesterday]", titles(agent.getLibrary(true)));
        assertEquals("[Waterloo, help, Yesterday, yesterday]", titles(agent.getLibrary(false)));

        long rock = agent.addList("Rock");
        agent.addList("jazz");
        agent.addList("Blues");
        // A name already in use is refused with -1.
        assertEquals(-1, agent.addList("Rock"));
        assertEquals("[Blues, jazz, Rock]", titles(agent.getList()));

        agent.addListItem(yesterday.getSongId(), rock);
        agent.addListItem(help.getSongId(), rock);
        // The repeated add leaves help in the tag only once.
        agent.addListItem(help.getSongId(), rock);
        // Index 0 is Blues in the sorted list.
        agent.addListItem(zappa.getSongId(), agent.getList().get(0).getListId());
        assertEquals("[help, yesterday]", titles(agent.getListItems(rock)));

        agent.deleteList(rock);
        assertEquals("[Blues, jazz]", titles(agent.getList()));
        assertTrue(agent.getListItems(rock).isEmpty());
        // Zappa's Yesterday stays tagged Blues after Rock is gone.
        assertEquals("[Blues]", titles(agent.getListBySongId(zappa.getSongId())));
    }
}
