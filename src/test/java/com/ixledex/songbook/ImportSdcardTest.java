/*
 * Imports every file whose name ends in .mid, in any letter case, from a whole directory tree into
 * the library. The test builds a small tree with matching and non-matching names, nested folders
 * and a broken link. It then runs importSdcardSongs on a missing path and on the real root, and
 * the library titles show which files were taken.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportSdcardTest {

    @Before
    public void freshProcess() {
        SongbookActivity.selectedSongItem = null;
    }

    @Test
    public void importsMidFilesOfWholeTreeOnly() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "sdcard");
        File deep = new File(root, "pop/old");
        deep.mkdirs();
        File midi = TestKit.triads("source.mid");
        // The same triad file is copied under several names. Alpha, Beta and Gamma match .mid in
        // some letter case at three depths; .midi and .txt do not match.
        for (File target : new File[] {new File(root, "Alpha.mid"), new File(root, "pop/Beta.MID"),
                new File(deep, "Gamma.Mid"), new File(root, "Delta.midi"), new File(deep, "notes.txt")})
            Files.copy(midi.toPath(), target.toPath());
        // The link points at a file that doesn't exist and must be skipped without stopping the
        // scan.
        Files.createSymbolicLink(new File(root, "Epsilon.mid").toPath(), new File(root, "gone.mid").toPath());

        StorageAgent agent = StorageAgent.getInstance();
        agent.open(RuntimeEnvironment.getApplication());
        // A path that doesn't exist imports nothing and must not throw, or the real scan below
        // would never run.
        agent.importSdcardSongs(RuntimeEnvironment.getApplication(), new File(root, "missing").getPath());
        agent.importSdcardSongs(RuntimeEnvironment.getApplication(), root.getPath());

        List<String> titles = agent.getLibrary(true).stream().map(SongItem::getTitle).collect(Collectors.toList());
        // Titles drop the extension whatever its case, and the library lists them sorted.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles);
    }
}
