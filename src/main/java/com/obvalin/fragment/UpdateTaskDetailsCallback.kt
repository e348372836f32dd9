package com.obvalin.fragment

import android.app.Activity
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** Rescheduled tasks end the screen through its host; a refusal shows its message. */
class UpdateTaskDetailsCallback(private val fragment: RescheduleTaskFragment, private val activity: Activity) :
    ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = fragment.listener.onTaskRescheduled()

    override fun failure(message: String) = Utils.snackBar(activity, message)
}
