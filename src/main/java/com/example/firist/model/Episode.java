/*
 * An immutable episode value, its number and a watched flag, that travels through a Parcel:
 * writeToParcel puts the number and then the flag as one byte, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.example.firist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a title, by its number; Parcelable so that fragments keep it in their arguments.
 */
public class Episode implements Parcelable {

    private final int number;
    private final boolean watched;

    public Episode(int number, boolean watched) {
        this.number = number;
        this.watched = watched;
    }

    protected Episode(Parcel in) {
        // The reads must follow the write order in writeToParcel exactly, number first and then
        // the flag byte; any byte other than 0 counts as watched.
        number = in.readInt();
        watched = in.readByte() != 0;
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    public int getNumber() {
        return number;
    }

    public boolean isWatched() {
        return watched;
    }

    /**
     * The label that the episode's cell shows.
     */
    @Override
    public String toString() {
        return "第" + number + "集";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeByte((byte) (watched ? 1 : 0));
    }
}
