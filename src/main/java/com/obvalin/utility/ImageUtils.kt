package com.obvalin.utility

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import com.obvalin.R
import com.obvalin.appdata.Restring
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Takes an image from the camera or the gallery into the app's own file, and compresses it for
 * upload.
 */
class ImageUtils(private val activity: Activity) {
    var cameraRequestCode = 301
    private var galleryRequestCode = 302

    /** The image last taken or copied. */
    private val imageFile = File(activity.cacheDir, "images/picked_image.jpg")

    fun setGalleryRequestCode(requestCode: Int) {
        galleryRequestCode = requestCode
    }

    /** Lets the user choose camera or gallery. */
    fun pickImage() {
        val dialog = Dialog(activity, R.style.DialogTheme)
        dialog.setContentView(R.layout.dialog_image_chooser)
        dialog.findViewById<TextView>(R.id.tvTitle).text = Restring.getString(activity, R.string.pick_image_from)
        dialog.findViewById<Button>(R.id.btnCamera).apply {
            text = Restring.getString(activity, R.string.camera)
            setOnClickListener { dialog.dismiss(); startCamera() }
        }
        dialog.findViewById<Button>(R.id.btnGallery).apply {
            text = Restring.getString(activity, R.string.gallery)
            setOnClickListener { dialog.dismiss(); openGallery() }
        }
        dialog.show()
    }

    /** The camera app writes the picture into imageFile. */
    fun startCamera() {
        imageFile.parentFile!!.mkdirs()
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", imageFile)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, cameraRequestCode)
    }

    fun openGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(intent, galleryRequestCode)
    }

    /** Copies the picked image into imageFile. */
    @Throws(IOException::class)
    fun copyFileFromUri(uri: Uri?) {
        imageFile.parentFile!!.mkdirs()
        copy(uri!!, imageFile)
    }

    /** Copies the image into a file of that name and calls back before it returns. */
    fun copyFileFromUri(uri: Uri, fileName: String, callback: CopyFileCallback) {
        val file = File(imageFile.parentFile, fileName)
        try {
            file.parentFile!!.mkdirs()
            copy(uri, file)
            callback.onFileCopied(file.absolutePath)
        } catch (e: IOException) {
            callback.onError()
        }
    }

    private fun copy(uri: Uri, target: File) {
        val input = activity.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
    }

    /**
     * Scales imageFile down to at most MAX_SIZE pixels a side and writes it as a JPEG; the new
     * file's path, or null when there is no readable image.
     */
    fun compressImage(): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIZE) sampleSize *= 2
        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return null
        val compressed = File(imageFile.parentFile, "IMG_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(compressed).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return compressed.absolutePath
    }

    interface MultiImageUploadCallback<T> {
        fun allImagesUploaded()
        fun imageUploadSuccess(imageUrl: String?, item: T)
        fun imageUploadError(imagePath: String?, listItem: T)
    }

    interface CopyFileCallback {
        fun onFileCopied(imagePath: String)
        fun onError()
    }

    companion object {
        private const val MAX_SIZE = 1024
    }
}
