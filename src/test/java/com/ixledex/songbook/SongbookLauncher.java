/*
 * Starts SongbookActivity under Robolectric, opening the MIDI file named by the song system
 * property when it is set and not empty. It accepts any first-start notice, prints the title and
 * each drawer row's title and subtitle, and draws the window into target/songbook.png.
 */
package com.ixledex.songbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on its host, Robolectric: `mvn test -Dtest=SongbookLauncher [-Dsong=file.mid]`.
 * Surefire's default run skips it (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class SongbookLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String song = System.getProperty("song");
        if (song != null && !song.isEmpty()) {
            // The absolute path gives the file URI a full path whatever the working directory.
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(song).getAbsoluteFile()));
        }
        SongbookActivity activity = Robolectric.buildActivity(SongbookActivity.class, intent).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Only a notice that is still showing is accepted; there may be none at all.
        if (notice != null && notice.isShowing()) {
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Runs the work posted by the start and by the dialog click before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println("Drawer: " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.sub_title)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/songbook.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
