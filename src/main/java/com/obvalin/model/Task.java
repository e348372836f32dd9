package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Constants;

/**
 * A task of the agent; it travels between screens as its JSON.
 */
public class Task implements Parcelable {
    @SerializedName("job_id")
    public long jobId;
    @SerializedName("job_type")
    public int jobType;
    @SerializedName("job_pickup_datetime")
    public String jobPickupDatetime;
    @SerializedName("job_delivery_datetime")
    public String jobDeliverDatetime;

    public Constants.TaskType getTaskType() {
        return Constants.TaskType.getByValue(jobType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Task.class);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
