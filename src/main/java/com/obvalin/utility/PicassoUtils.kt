package com.obvalin.utility

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import java.io.File

object PicassoUtils {

    /** Loads a URL or a file path into the view, cut to a circle. */
    @JvmStatic
    fun loadCircularImage(image: String, imageView: ImageView, placeholder: Int) {
        val request = if (image.startsWith("http")) Picasso.get().load(image) else Picasso.get().load(File(image))
        request.placeholder(placeholder).error(placeholder).transform(CircleTransform()).into(imageView)
    }

    private class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = minOf(source.width, source.height)
            val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
            if (square != source) source.recycle()
            val circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint)
            square.recycle()
            return circle
        }

        override fun key() = "circle"
    }
}
