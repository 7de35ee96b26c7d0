package com.dev.app.abdelbasset.hamouda;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (http://host:port/7.html) of a stream URL. On failure the
 * listener gets onError(streamUrl, code), code -1 for a connection error, -3 for a page that is not
 * a 7.html or the HTTP status, and then onResult(ShoutcastInfo.empty()).
 */
public class HtmlFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements InfoLoadTask {
	public interface ResultListener {
		void onResult(ShoutcastInfo info);

		void onError(String streamUrl, int errorCode);
	}

	private final ResultListener listener;
	private String streamUrl;
	private int errorCode;

	public HtmlFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
			// Shoutcast servers answer the stream itself to anything but a browser.
			connection.setRequestProperty("User-Agent", "Mozilla");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Until the page is read, errorCode holds the HTTP status, so a non-200 answer
				// reports that status.
				errorCode = connection.getResponseCode();
				if (errorCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				// Set before parsing, so a null result from parse reports -3.
				errorCode = -3;
				return ShoutcastInfo.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// On the main thread the listener gets onError, then onResult with an empty ShoutcastInfo.
		if (info == null) {
			listener.onError(streamUrl, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onResult(info);
	}
}
