/*
 * Shows the search page in a WebView with JavaScript on, and catches any link or download whose
 * path ends in .mid or .midi, or whose MIME type mentions midi. That file is copied on a
 * background thread into the cache directory under the name URLUtil guesses. The activity then
 * finishes with RESULT_OK and the file's Uri as its data. A failed fetch only shows a toast and
 * keeps the page open, and backing out past the first page finishes with RESULT_CANCELED.
 */
package com.ixledex.songbook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Browses the MIDI search page. A link or a download that is a MIDI file is fetched into the cache
 * folder and handed back to the caller as the result's data Uri.
 */
public class WebviewActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load ordinary pages itself; returning true
				// keeps the current page while the MIDI file is fetched here.
				if (!isMidi(url, null))
					return false;
				download(url, null, null);
				return true;
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				// Downloads that do not look like MIDI are dropped: nothing is fetched and nothing
				// is returned.
				if (isMidi(url, mimetype))
					download(url, contentDisposition, mimetype);
			}
		});
		webView.loadUrl(getString(R.string.search_url));
	}

	private static boolean isMidi(String url, String mimetype) {
		String path = Uri.parse(url).getPath();
		// getPath gives null for a URI without a path, so it becomes empty; lowercasing lets
		// "SONG.MID" match as well.
		path = path == null ? "" : path.toLowerCase(Locale.US);
		return path.endsWith(".mid") || path.endsWith(".midi")
				|| (mimetype != null && mimetype.toLowerCase(Locale.US).contains("midi"));
	}

	/* fetch off the main thread, named as the server names it, then return the file or tell the user it failed */
	private void download(final String url, final String contentDisposition, final String mimetype) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(getCacheDir(), URLUtil.guessFileName(url, contentDisposition, mimetype));
				try {
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					// The toast has to be shown on the UI thread; the activity stays open so
					// another link can be tried.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WebviewActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				// The result is set only after the whole file is written and both streams are
				// closed, so the caller never gets a partial file.
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
