/*
 * Builds a dimmed yes/no dialog from a Builder's settings and calls the listener with the
 * builder's purpose and backpack when a button is tapped. All views are set up once in the
 * constructor, and show displays the dialog only while the activity is not finishing. An unset
 * title falls back to the app name, an unset message to the are_you_sure text, and the buttons
 * default to yes and cancel.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Restring

/**
 * A yes/no question over the screen; the listener hears the answer.
 */
class OptionsDialog private constructor(private val builder: Builder) {
    private val dialog = Dialog(builder.activity, R.style.DialogTheme)

    init {
        val activity = builder.activity
        dialog.setContentView(R.layout.dialog_options)
        // 0.6 darkens what lies behind the dialog by 60 percent; it takes effect only because
        // FLAG_DIM_BEHIND is set on the next line.
        dialog.window!!.attributes.dimAmount = 0.6f
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.findViewById<TextView>(R.id.tvTitle).text = builder.title ?: activity.getString(R.string.app_name)
        dialog.findViewById<TextView>(R.id.tvMessage).text =
            builder.message ?: Restring.getString(activity, R.string.are_you_sure)
        dialog.findViewById<Button>(R.id.btnOk).apply {
            text = Restring.getString(activity, builder.positiveButton)
            setOnClickListener {
                // The dialog closes before the listener runs, so a spinner or a dialog the
                // listener opens is not hidden under this one.
                dialog.dismiss()
                builder.listener?.performPositiveAction(builder.purpose, builder.backpack)
            }
        }
        dialog.findViewById<Button>(R.id.btnCancel).apply {
            text = Restring.getString(activity, builder.negativeButton)
            setOnClickListener {
                dialog.dismiss()
                builder.listener?.performNegativeAction(builder.purpose, builder.backpack)
            }
        }
    }

    fun show() {
        if (!builder.activity.isFinishing) dialog.show()
    }

    interface Listener {
        fun performPositiveAction(purpose: Int, backpack: Bundle?)
        fun performNegativeAction(purpose: Int, backpack: Bundle?)
    }

    class Builder(internal val activity: Activity) {
        internal var title: String? = null
        internal var message: String? = null
        internal var positiveButton = R.string.yes_text
        internal var negativeButton = R.string.cancel_text
        internal var listener: Listener? = null
        /**
         * purpose and backpack have no setter here, so they stay 0 and null unless module code
         * sets them.
         */
        internal var purpose = 0
        internal var backpack: Bundle? = null

        fun message(message: String) = apply { this.message = message }

        fun positiveButton(resId: Int) = apply { positiveButton = resId }

        fun negativeButton(resId: Int) = apply { negativeButton = resId }

        fun listener(listener: Listener) = apply { this.listener = listener }

        fun build() = OptionsDialog(this)
    }
}
