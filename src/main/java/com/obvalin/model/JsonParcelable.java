/*
 * Writes a model into a parcel as one JSON string, which Gson makes from the object's runtime
 * class, and a per-type Creator reads it back. Each subclass therefore needs only a CREATOR made
 * by creator.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * A model that travels between screens as its JSON.
 */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /** The CREATOR of a model of this type. */
    protected static <T> Creator<T> creator(Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return new Gson().fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Reflection makes an array of the real element type, so the unchecked cast holds.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
