/*
 * Keeps at most one spinner: show first dismisses any earlier one, and dismiss drops the reference
 * so the old activity is not held.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import com.obvalin.R

/**
 * One spinner over the screen while a request runs.
 */
object ProgressDialog {
    private var dialog: Dialog? = null

    @JvmStatic
    fun show(activity: Activity) {
        dismiss()
        if (activity.isFinishing) return
        dialog = Dialog(activity, R.style.DialogTheme).apply {
            setContentView(ProgressBar(activity))
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
