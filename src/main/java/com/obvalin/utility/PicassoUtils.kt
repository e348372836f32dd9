/*
 * Loads images through one Picasso instance, built on first use and kept for later calls. load
 * makes a URL request for strings starting with "http" and a file request otherwise.
 * loadCircularImage shows the placeholder while loading and on error, and applies CircleTransform,
 * which crops the centre square and paints it as a circle.
 */
package com.obvalin.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File

object PicassoUtils {
    private var picasso: Picasso? = null

    /** A URL or a file path as a Picasso request. */
    @JvmStatic
    fun load(context: Context, image: String): RequestCreator {
        // Uses the application context, so the kept instance does not hold on to a screen.
        val instance = picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }
        return if (image.startsWith("http")) instance.load(image) else instance.load(File(image))
    }

    /** Loads a URL or a file path into the view, cut to a circle. */
    @JvmStatic
    fun loadCircularImage(image: String, imageView: ImageView, placeholder: Int) {
        load(imageView.context, image).placeholder(placeholder).error(placeholder).transform(CircleTransform()).into(imageView)
    }

    private class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = minOf(source.width, source.height)
            // Centres the crop: for 300×200, size is 200 and the square starts at x 50, y 0.
            val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
            // createBitmap can return the source itself when the crop covers all of it; recycling
            // it then would break the shader.
            if (square != source) source.recycle()
            val circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint)
            square.recycle()
            return circle
        }

        /**
         * Picasso caches transformed results by this key.
         */
        override fun key() = "circle"
    }
}
