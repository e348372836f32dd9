package com.obvalin.model.earnings

/** The hours on duty (onDutyTime, in minutes) and the earning of a day. */
class HourlyEarningData(val date: String, val onDutyTime: String, val earning: Double)
