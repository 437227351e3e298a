/*
 * Holds one playlist track and moves it between components as a Parcelable. Identity rests on the
 * uri alone: isSameAs and areSame compare uris, and a null uri matches nothing, which is how the
 * shared empty item counts as no item. TrackType decides how a track may be used: played from
 * assets, downloaded or shared.
 */
package com.MivaRia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset path relative to the list's folder, or a URL; it is
 * also the track's cache key. artist, album and year are filled when known (an M3U title of the
 * form "Artist - Title", or tags read later).
 */
public class AudioItem implements Parcelable {

	/** Kind of track; parsed from the track_types strings "asset", "remote", "stream", "playlist". */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The string used in the resources and the saved JSON. */
		public String typeName() {
			return name().toLowerCase(Locale.US);
		}

		/** An unknown or empty name falls back by URI: http(s) is REMOTE, anything else ASSET. */
		public static TrackType of(String typeName, String uri) {
			for (TrackType t : values())
				if (t.typeName().equalsIgnoreCase(typeName == null ? "" : typeName.trim()))
					return t;
			return isHttp(uri) ? REMOTE : ASSET;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public String artist;
	public String album;
	public String year;

	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static boolean isHttp(String uri) {
		// A null URI counts as not http, so an unknown type with no URI becomes ASSET.
		String u = uri == null ? "" : uri.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isShareableUri() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	public boolean isSameAs(AudioItem other) {
		// Both uris must be non-null and equal; title, description and type are not compared.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** The shared "no item", which is the same as no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The enum's constant name is written, not typeName, because createFromParcel reads it
		// back with valueOf; type must therefore be non-null.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads fields in the order writeToParcel writes them; Java's left-to-right evaluation
			// of the arguments keeps uri, title and description in place.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
