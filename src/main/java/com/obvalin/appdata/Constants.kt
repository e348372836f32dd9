package com.obvalin.appdata

import android.content.Context
import com.obvalin.R

/**
 * App-wide codes. Screens implement it to read the enums unqualified.
 */
interface Constants {

    /** Status of an availability slot, as the server codes it. */
    enum class AvailableStatus(val code: Int) {
        UNAVAILABLE(0), AVAILABLE(1), BUSY(2);

        companion object {
            fun getStatusByCode(code: Int): AvailableStatus? = values().firstOrNull { it.code == code }
        }
    }

    /** Why a sign-up attempt may not go ahead. */
    enum class LoginStatus {
        SUCCESS, NO_INTERNET, PLAY_SERVICES_UNAVAILABLE, NO_DEVICE_TOKEN
    }

    enum class StatusDescription(private val messageId: Int) {
        NO_INTERNET(R.string.not_connected_to_internet_text);

        fun getMessage(context: Context): String = Restring.getString(context, messageId)
    }

    /** The job_type of a task. */
    enum class TaskType(val value: Int) {
        PICK_UP(0), DELIVERY(1), APPOINTMENT(2), MOBILE_WORKFORCE(3);

        companion object {
            @JvmStatic
            fun getByValue(value: Int): TaskType? = values().firstOrNull { it.value == value }
        }
    }

    /** State of an image in an upload list; the processing ones are still on their way. */
    enum class ActionEvent(val isProcessing: Boolean) {
        NONE(false), LOADING(false), UPLOADING(true), SUCCESSFULLY_UPLOADED(false), ERROR(false)
    }
}
