package com.dev.app.abdelbasset.hamouda;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
	/** Where the uri points: an asset file name, a remote file, or a live stream. */
	public enum Type {
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Callers compare against this one instance by identity, so it must stay a single shared
	 * object. Its strings are empty rather than null.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public Type type;

	AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** The shared "no track" item; callers compare it by identity. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** The same track: same kind, uri and title (both null counts too). */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Album, artist and year are not compared, so a track whose metadata changes is still the
		// same track.
		return a == b || a != null && b != null && a.type == b.type
				&& Objects.equals(a.uri, b.uri) && Objects.equals(a.title, b.title);
	}

	public boolean isSameTrack(AudioItem other) {
		return isSameTrack(this, other);
	}

	/** A remote file that is not live, so it can be downloaded. */
	public boolean isCacheable() {
		// Only FILE items qualify; ASSET and STREAM items are never downloaded.
		return type == Type.FILE;
	}

	/** Not an asset: the uri means something outside the app and can be shared. */
	public boolean isRemote() {
		return type != Type.ASSET;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel exactly. The type is written by name, so it
		// must not be null here.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The first three reads follow the constructor's order: title, description, uri. The
			// type is restored from its name afterwards.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
