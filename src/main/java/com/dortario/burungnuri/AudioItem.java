package com.dortario.burungnuri;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. type is "asset" (a file under the APK assets, in the playlist's
 * folder), "file" (a local path), "url" (an http(s) URL) or "live" (an http(s) live stream).
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    /** Uri, path or asset name; also the cache key. */
    public String fileName;
    public String artist;
    public String album;
    public String year;
    public String type;
    public StreamInfo streamInfo = new StreamInfo();

    public static class StreamInfo {
        public boolean live;

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem() {
    }

    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
        streamInfo.live = "live".equals(type);
    }

    /** A placeholder without a file name, so it never matches a real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The name after the last '/'. */
    public static String stripPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    public boolean isAsset() {
        return "asset".equals(type);
    }

    /** True for an http(s) URL that is not a live stream. */
    public boolean isCacheable() {
        return (fileName != null) && fileName.matches("(?i)https?://.*") && !streamInfo.live;
    }

    public boolean hasFileName() {
        return (fileName != null) && (fileName.length() > 0);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem i = (AudioItem) o;
        return ObjectUtils.equal(title, i.title) && ObjectUtils.equal(description, i.description)
                && ObjectUtils.equal(fileName, i.fileName) && ObjectUtils.equal(artist, i.artist)
                && ObjectUtils.equal(album, i.album) && ObjectUtils.equal(year, i.year)
                && ObjectUtils.equal(type, i.type) && (streamInfo.live == i.streamInfo.live);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, description, fileName, artist, album, year, type, streamInfo.live});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(fileName);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type);
        out.writeInt(streamInfo.live ? 1 : 0);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.fileName = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = in.readString();
            item.streamInfo.live = in.readInt() != 0;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
