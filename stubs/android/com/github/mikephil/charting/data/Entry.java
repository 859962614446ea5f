/**
 * Stand-in for MPAndroidChart's Entry (the library is not served here): one x/y point of a data
 * set. Parcelable, since the app passes lists of entries between activities.
 */
package com.github.mikephil.charting.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Entry implements Parcelable {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel source) {
            float x = source.readFloat();
            float y = source.readFloat();
            return new Entry(x, y);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };
}
