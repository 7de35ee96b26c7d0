package com.dev.app.abdelbasset.hamouda;

import android.text.Html;

/** Station status from a Shoutcast v1 "7.html" page. */
public class ShoutcastInfo {
	/**
	 * All counts are 0 and the title is "".
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	/** The shared "no status" instance; callers compare it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a 7.html page, whose body is
	 * "currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
	 * (the title may hold commas). Returns null when the page is not of that form.
	 */
	static ShoutcastInfo parse(String html) {
		// fromHtml strips the page's tags. The limit of 7 keeps commas in the title, e.g.
		// "3,1,10,100,5,128,A, B" gives the title "A, B".
		String[] parts = Html.fromHtml(html).toString().trim().split(",", 7);
		// Fewer than seven fields means this is not a status page.
		if (parts.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(parts[0].trim());
			info.serverStatus = Integer.parseInt(parts[1].trim());
			info.peakListeners = Integer.parseInt(parts[2].trim());
			info.maxListeners = Integer.parseInt(parts[3].trim());
			info.uniqueListeners = Integer.parseInt(parts[4].trim());
			info.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is set only after all six numbers have parsed.
		info.songTitle = parts[6].trim();
		return info;
	}
}
