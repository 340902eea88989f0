package com.zaldedex.Classic.Country.Music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where to play it from (uri), what it is (type) and what to show for it.
 * A uri without a scheme names a file in the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track is, as written in a station's track types array.
	 */
	public enum TrackType {
		AUDIO_FILE,
		LIVE_STREAM,
		PLAYLIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * The type named by a track types entry; an unknown or empty entry is a plain audio file.
		 */
		static TrackType fromString(String name)
		{
			for (TrackType t : values()) {
				// Case is ignored, so "live_stream" gives LIVE_STREAM. A null name matches nothing
				// and gives AUDIO_FILE.
				if (t.name().equalsIgnoreCase(name)) return t;
			}
			return AUDIO_FILE;
		}
	}

	public String title = "";
	public String uri = "";
	public String album = "";
	public String artist = "";
	public String year = "";
	public String description = "";
	public TrackType type = TrackType.AUDIO_FILE;

	public AudioItem(String title, String uri, String description, TrackType type)
	{
		this.title = title != null ? title : "";
		this.uri = uri != null ? uri : "";
		this.description = description != null ? description : "";
		this.type = type;
	}

	/**
	 * An item standing for no track.
	 */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.AUDIO_FILE);
	}

	/**
	 * Whether the track is a file in the playlist's asset folder.
	 */
	public boolean isAsset()
	{
		return !uri.contains("://");
	}

	/**
	 * Whether the track is a file on a web server that can be fetched for offline play.
	 */
	public boolean isDownloadable()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/**
	 * Whether the track's address is a web link that can go along when the track is shared.
	 */
	public boolean hasShareableUri()
	{
		return isDownloadable();
	}

	/**
	 * Whether both items play the same track.
	 */
	public boolean isSameAs(AudioItem other)
	{
		// Album, artist, year and description are not compared.
		return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
	}

	/**
	 * Whether two items, either of which may be null, play the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls are the same. A null and an item are not.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order must match createFromParcel field for field.
		out.writeString(title);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Title and uri are read first, in write order. Description is read below, after
			// album, artist and year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.AUDIO_FILE);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			// valueOf throws on an unknown name. writeToParcel writes the enum's own name.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
