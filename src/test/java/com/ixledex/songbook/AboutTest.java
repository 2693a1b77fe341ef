/*
 * Robolectric tests of the about dialog opened from its menu item. A plain start shows "Songbook
 * 1.0" with the upgrade box visible, a pro start shows "(Pro)" with the box gone, and the dialog
 * is found again by its "about" tag after the activity is recreated.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void freshProcess() {
        // Clears the static selected song so that no song is left over from an earlier test.
        SongbookActivity.selectedSongItem = null;
    }

    static Dialog openAbout(SongbookActivity activity) {
        return TestKit.dialog(activity, R.id.item_about, "about");
    }

    @Test
    public void unpaidUserSeesVersionAndUpgradeBox() {
        Dialog about = openAbout(TestKit.start());
        assertEquals("Songbook 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.upgrade_container).getVisibility());
    }

    @Test
    public void proUserSeesProVersionWithoutUpgradeBox() {
        Dialog about = openAbout(TestKit.startPro());
        assertEquals("Songbook 1.0 (Pro)", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.upgrade_container).getVisibility());
    }

    @Test
    public void aboutComesBackWhenTheActivityIsRecreated() {
        openAbout(TestKit.start());
        // Looks the dialog up by its tag only, without a menu click, so this passes only if the
        // dialog survived recreation.
        Dialog about = TestKit.dialog(TestKit.recreate(), "about");
        assertEquals("Songbook 1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
    }
}
