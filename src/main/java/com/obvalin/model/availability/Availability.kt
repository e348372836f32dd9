package com.obvalin.model.availability

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A slot of the schedule with its status (Constants.AvailableStatus). On the week grid a cell is
 * one hour of one day, and its availabilityCustomDatas are the hour's four quarter slots.
 */
class AvailabilityCustomData(@SerializedName("available_status") var status: Int = 0) : Serializable {
    var availabilityCustomDatas: ArrayList<AvailabilityCustomData> = ArrayList()

    fun getAvailableStatus() = status
}

/** A day of the schedule: its date and its 96 quarter-hour slots. */
class Day(val date: String, val slots: ArrayList<AvailabilityCustomData>) : Serializable

/** The week of the schedule, and whether it may be changed. */
class AvailabilityData(val isEdit: Boolean, val days: ArrayList<Day>) : Serializable
