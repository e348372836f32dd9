/*
 * Holds one task with fields Gson fills from the server's JSON keys, and maps the numeric jobType
 * to a Constants.TaskType through getByValue; CREATOR is built from the class by creator.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;
import com.obvalin.appdata.Constants;

/**
 * A task of the agent.
 */
public class Task extends JsonParcelable {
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

    public static final Creator<Task> CREATOR = creator(Task.class);
}
