/*
 * AudioItem is an immutable track value filled in through the mutable Builder. writeToParcel and
 * CREATOR carry its seven fields in one fixed order, which both must keep. equals and hashCode
 * cover the same seven fields.
 */
package com.NorreVio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The values are the names used by the Audio475516_track_types array.
     */
    public enum Type {
        /**
         * writeToParcel stores a constant by name() and CREATOR restores it with valueOf, so a
         * renamed constant can no longer be read back from a parcel.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every field is null and the type is REMOTE_FILE; empty() hands out this one shared instance.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    /**
     * A null Builder type becomes REMOTE_FILE, so type is never null, which isDownloadable and
     * type.name() rely on.
     */
    AudioItem(Builder builder) {
        this.uri = builder.file;
        this.title = builder.title;
        this.description = builder.description;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.type = builder.type != null ? builder.type : Type.REMOTE_FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only REMOTE_FILE passes, since ASSET and LIVE_STREAM are both excluded.
     */
    public boolean isDownloadable() {
        return !isAsset() && !type.isLiveStream();
    }

    public boolean isShareable() {
        return !isAsset();
    }

    /**
     * The last path part of a uri or a path, or "" for null.
     */
    public static String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /**
     * Null-safe value equality.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Items with the same uri but different tags are unequal, and AudioService.play uses this
        // to choose between resuming and restarting a track.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // It hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.file = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // An unknown name makes valueOf throw IllegalArgumentException.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /** The track's uri: an asset name, or the url of a remote file or live stream. */
        public String file;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        /**
         * Each call makes a new item from the current field values, so later changes to the
         * builder leave earlier items unchanged.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
