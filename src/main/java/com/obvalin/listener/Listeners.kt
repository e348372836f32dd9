/*
 * Callback interfaces for an upload's URL or error, a params builder after the advertising id
 * lookup, and a calendar's day selection.
 */
package com.obvalin.listener

import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.retrofit2.CommonParams

interface AWSUploadListener {
    fun onError()
    fun onSuccess(imageUrl: String?)
}

interface AdvertisingIDListener {
    fun onSuccess(builder: CommonParams.Builder?)
}

interface CalenderListener {
    fun isDateSelected(dateItem: DateItem): Boolean
    fun onDateSelected(date: String)
    fun updateCalender(dateTasks: DateTasks)
}
