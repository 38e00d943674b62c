/*
 * An immutable play-source value, an id and a name, flattened to a Parcel as the int id followed
 * by the name string and rebuilt through CREATOR by reading them back in the same order.
 */
package com.example.firist.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One play source (line) of a title; Parcelable so that fragments keep it in their arguments.
 */
public class Source implements Parcelable {

    private final int id;
    private final String name;

    public Source(int id, String name) {
        this.id = id;
        this.name = name;
    }

    protected Source(Parcel in) {
        // The reads mirror writeToParcel, id and then name; changing one order without the other
        // misreads every later field.
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<Source> CREATOR = new Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel in) {
            return new Source(in);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
