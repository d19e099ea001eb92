/*
 * Carries a saved PPU's name, id and selection flag between components by writing them to a Parcel
 * and rebuilding them from one.
 */
package com.zentazo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved PPU: the name the user gave it and its id. selected marks the row picked in the list.
 */
public class FavouriteItem implements Parcelable {
    private String name;
    private long id;
    private boolean selected;

    public FavouriteItem() {
    }

    /**
     * Fields must be read in the order writeToParcel writes them (name, id, selected); reordering
     * either side shifts every value.
     */
    protected FavouriteItem(Parcel in) {
        name = in.readString();
        id = in.readLong();
        // The boolean travels as one byte, 1 or 0; any non-zero byte reads back as true.
        selected = in.readByte() != 0;
    }

    public static final Creator<FavouriteItem> CREATOR = new Creator<FavouriteItem>() {
        @Override
        public FavouriteItem createFromParcel(Parcel in) {
            return new FavouriteItem(in);
        }

        @Override
        public FavouriteItem[] newArray(int size) {
            return new FavouriteItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(id);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
