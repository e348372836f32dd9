/*
 * A thin host: it adds RescheduleTaskFragment once, passes along the intent's extras unchanged,
 * and serves as the fragment's TaskReschedule callback. When the fragment reports a reschedule,
 * the activity finishes with RESULT_OK; leaving through the back control finishes without setting
 * a result.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.obvalin.R
import com.obvalin.fragment.RescheduleTaskFragment
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * Hosts RescheduleTaskFragment for the connected tasks in its extras ("task_list",
 * "is_show_reason_dialog_enabled").
 */
class RescheduleTaskActivity : BaseActivity(), RescheduleTaskFragment.TaskReschedule {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reschedule_task)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = RescheduleTaskFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.flContainer, fragment).commit()
        }
    }

    /** This screen has no slider over the fragment to hide. */
    override fun hideSlider() {}

    override fun onTaskRescheduled() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }
}
