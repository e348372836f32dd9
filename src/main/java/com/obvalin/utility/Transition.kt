/*
 * Finishes a screen, or starts one for a result with optional extras; the result returns to the
 * caller's onActivityResult under requestCode.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Moves between screens.
 */
object Transition {
    @JvmStatic
    fun exit(activity: Activity) {
        activity.finish()
    }

    @JvmStatic
    fun transitForResult(activity: Activity, target: Class<*>, requestCode: Int, extras: Bundle?) {
        val intent = Intent(activity, target)
        if (extras != null) intent.putExtras(extras)
        activity.startActivityForResult(intent, requestCode)
    }
}
