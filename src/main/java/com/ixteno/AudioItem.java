package com.ixteno;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {
    /** Kinds of track, named in lower case in a screen's track-types array. */
    enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the web, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** A podcast feed, which the playlist expands into its episodes. */
        FEED;

        boolean isLive() {
            return this == LIVE;
        }

        static Type parse(String name) {
            // Surrounding spaces and case are ignored, so " remote" parses as REMOTE. Locale.ROOT
            // keeps the upper-casing the same in every device language. An unknown name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * A single shared instance returned by every call to empty(). Its fields are package-visible,
     * so anything set on it is seen everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; it matches no real one. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // True when both are null. False when only one is null, because matches refuses a null
        // argument.
        return a == b || (a != null && a.matches(b));
    }

    /** Whether other is the same track: same kind, same place. */
    boolean matches(AudioItem other) {
        // Title and tags are ignored, so two items with the same kind and url match even if their
        // titles differ. url must not be null on this item.
        return other != null && type == other.type && url.equals(other.url);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** Whether the item has a web address that can be shared. */
    boolean hasUrl() {
        // An asset's url is a path inside the app's assets, not a web address.
        return !isAsset() && url != null && !url.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The reads in CREATOR must follow this exact order. type is written by name, so it must
        // not be null here.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is read last because it is written last, so it is filled in after the
            // constructor runs.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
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
