/*
 * Draws a label above an edit field's text, in the hint colour, while both the label and the text
 * are non-empty. The top padding grows by the label's text size so the text sits below the label.
 * setFloatingLabelText stores the label and redraws, and onDraw paints it after the normal field.
 */
package com.obvalin.plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText whose label floats above the text once the field holds any.
 */
class MaterialEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var floatingLabelText: CharSequence? = null
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = textSize * 0.75f
        color = currentHintTextColor
    }

    /**
     * Runs after labelPaint's initializer, because Kotlin runs initializers and init blocks in
     * order, so its text size is already set.
     */
    init {
        setPadding(paddingLeft, paddingTop + labelPaint.textSize.toInt(), paddingRight, paddingBottom)
    }

    fun setFloatingLabelText(label: CharSequence?) {
        floatingLabelText = label
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val label = floatingLabelText
        if (!label.isNullOrEmpty() && !text.isNullOrEmpty()) {
            // Adding scrollX and scrollY keeps the label at the visible top-left while the text
            // scrolls.
            canvas.drawText(label, 0, label.length, scrollX + paddingLeft.toFloat(), scrollY + labelPaint.textSize, labelPaint)
        }
    }
}
