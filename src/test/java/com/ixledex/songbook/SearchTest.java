/*
 * Serves a MIDI file from a local HTTP server and drives the WebviewActivity that the search menu
 * item starts for a result. A download begun through the web view's download listener should
 * finish that activity with RESULT_OK. Feeding the result back should select and store the song
 * under the Content-Disposition name. Following links checks which URLs the app takes over, and
 * that a failed download only shows a toast.
 */
package com.ixledex.songbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private HttpServer server;
    private String site;
    private SongbookActivity activity;
    private ShadowActivity.IntentForResult request;
    private WebviewActivity web;

    @Before
    public void openSearch() throws Exception {
        SongbookActivity.selectedSongItem = null;
        byte[] midi = Files.readAllBytes(TestKit.triads("Yesterday.mid").toPath());
        // Port 0 lets the system pick a free port, which is read back into site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/get")) {
                // The song must end up titled by this served file name, not by the request path.
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"Evening Song.mid\"");
                exchange.sendResponseHeaders(200, midi.length);
                exchange.getResponseBody().write(midi);
            } else {
                // A length of -1 sends no body, so any other path, such as Missing.mid, gets an
                // empty 404.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();

        activity = TestKit.start();
        TestKit.menu(activity, R.id.item_serch);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Builds the search activity from the exact intent SongbookActivity started, so its result
        // can be returned to that request.
        web = Robolectric.buildActivity(WebviewActivity.class, request.intent).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private boolean follow(String path) {
        WebView view = (WebView) web.findViewById(R.id.webview);
        // True when the app takes over the URL, false when the web view loads it itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + path);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, idling the main looper so posted results
        // run. On timeout it returns quietly and the next assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            TestKit.idle();
        }
    }

    @Test
    public void downloadedMidiJoinsLibraryUnderItsServedNameAndIsSelected() throws Exception {
        WebView view = (WebView) web.findViewById(R.id.webview);
        shadowOf(view).getDownloadListener().onDownloadStart(site + "/get?song=42", "",
                "attachment; filename=\"Evening Song.mid\"", "audio/midi", 0);
        await(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        TestKit.idle();
        assertEquals("Evening Song", activity.getActionBar().getTitle());
        assertTrue(StorageAgent.getInstance().getLibrary(true).stream().anyMatch(song -> song.getTitle().equals("Evening Song")));
    }

    @Test
    public void failedDownloadWarnsAndOtherLinksStayInBrowser() throws Exception {
        assertFalse(follow("/songs/index.html"));
        // A .mid link is taken over and fetched, and here the server answers 404.
        assertTrue(follow("/songs/Missing.mid"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
    }
}
