/*
 * Applies one setting to many views at once: visibility, compound drawables by resource id,
 * focusability and input type. The views come last as varargs, so one call handles any number of
 * them. hide uses GONE, so hidden views also give up their layout space.
 */
package com.obvalin.utility

import android.view.View
import android.widget.EditText
import android.widget.TextView

object ViewUtils {
    @JvmStatic
    fun show(vararg views: View) = views.forEach { it.visibility = View.VISIBLE }

    @JvmStatic
    fun hide(vararg views: View) = views.forEach { it.visibility = View.GONE }

    @JvmStatic
    fun setCompoundDrawables(left: Int, top: Int, right: Int, bottom: Int, vararg textViews: TextView) =
        textViews.forEach { it.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom) }

    @JvmStatic
    fun setFocusableInTouchMode(focusable: Boolean, vararg views: View) = views.forEach {
        // Sets both flags, so a view is either fully focusable or not focusable at all, by touch
        // or by keys.
        it.isFocusableInTouchMode = focusable
        it.isFocusable = focusable
    }

    @JvmStatic
    fun setInputType(inputType: Int, vararg editTexts: EditText) = editTexts.forEach { it.inputType = inputType }
}
