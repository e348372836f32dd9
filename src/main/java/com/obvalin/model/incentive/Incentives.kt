package com.obvalin.model.incentive

import java.io.Serializable

/** The agent's incentives: today's amount and the history of each tag. */
class IncentiveData : Serializable {
    var currency: String = "$"
    var todayIncentive: Double = 0.0
    var tagIncentives: ArrayList<TagIncentive> = ArrayList()
}

/** The incentives earned for one tag, week by week. */
class TagIncentive(val tag: String, val currency: String, val weeklyReports: ArrayList<WeeklyReport>) : Serializable

/** The tasks completed and the incentive earned on a day. */
class WeeklyReport(val creationDatetime: String, val taskCompletedToday: Int, val incentives: Double) : Serializable
