package com.ixledex.songbook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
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
				if (!isMidi(url, null))
					return false;
				download(url);
				return true;
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				if (isMidi(url, mimetype))
					download(url);
			}
		});
		webView.loadUrl(getString(R.string.search_url));
	}

	private static boolean isMidi(String url, String mimetype) {
		String path = Uri.parse(url).getPath();
		path = path == null ? "" : path.toLowerCase(Locale.US);
		return path.endsWith(".mid") || path.endsWith(".midi")
				|| (mimetype != null && mimetype.toLowerCase(Locale.US).contains("midi"));
	}

	/* fetch off the main thread, then return the file or tell the user it failed */
	private void download(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String name = Uri.parse(url).getLastPathSegment();
				final File file = new File(getCacheDir(), name == null ? "download.mid" : name);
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
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WebviewActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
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
