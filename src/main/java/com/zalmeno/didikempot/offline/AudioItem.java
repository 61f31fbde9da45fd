/*
 * Playlist track that can travel between components as a Parcelable. MediaType classifies it as
 * asset, file, remote or stream, and the is* checks derive from that type. Identity is the uri
 * alone: sameTrack and isSameTrack compare it, and a null uri matches nothing. Parcelling writes
 * every field as a string in a fixed order, and CREATOR reads them back in that same order.
 */
package com.zalmeno.didikempot.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is its key: an asset name, a file path or a URL.
 */
public class AudioItem implements Parcelable {
	
	/**
	 * The track types named in the track-type arrays: "asset", "file", "remote" and "stream".
	 */
	public enum MediaType {
		ASSET, FILE, REMOTE, STREAM;
		
		public boolean isLiveStream() {
			return this == STREAM;
		}
		
		// Unknown or missing names count as assets.
		public static MediaType fromString(final String name) {
			// Matching trims the name and upper-cases it with a fixed locale, so " Remote " gives
			// REMOTE while null or "video" gives ASSET.
			if (name != null)
				for (MediaType type : values())
					if (type.name().equals(name.trim().toUpperCase(Locale.US)))
						return type;
			return ASSET;
		}
	}
	
	/**
	 * With a null uri, this shared sentinel is not the same track as any item, itself included.
	 */
	private static final AudioItem
		EMPTY = new AudioItem(null, null, null, MediaType.ASSET);
	
	public String
		uri, title, album, producer, year, description;
	
	public MediaType
		type;
	
	public AudioItem(final String uri, final String title, final String description,
		final MediaType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	/**
	 * A sentinel with no uri, so it is the same track as none.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}
	
	public static boolean sameTrack(final AudioItem a, final AudioItem b) {
		// A null first argument gives false, and so does an item with a null uri.
		return a != null && a.isSameTrack(b);
	}
	
	public boolean isSameTrack(final AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}
	
	public boolean isCacheable() {
		// Only REMOTE tracks are cacheable. STREAM counts as remote but is excluded, being live.
		return type == MediaType.REMOTE;
	}
	
	public boolean isRemote() {
		return type == MediaType.REMOTE || type == MediaType.STREAM;
	}
	
	public boolean isAsset() {
		return type == MediaType.ASSET;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// This order must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(producer);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type != null ? type.name() : null);
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so uri is read first and title second,
			// matching the write order. A type written as null reads back as ASSET.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.album = in.readString();
			item.producer = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = MediaType.fromString(in.readString());
			return item;
		}
		
		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
