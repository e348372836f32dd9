/*
 * Captures one photo through ImageUtils and finishes with the outcome: onCreate starts the camera
 * only on a fresh launch, and onActivityResult turns the capture into a file Uri or a
 * cancellation.
 */
package com.obvalin.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Transition
import java.io.File

/**
 * Takes one picture with the device's camera and returns it, compressed, as the result's data.
 */
class CameraActivity : BaseActivity() {
    private lateinit var imageUtils: ImageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUtils = ImageUtils(this)
        imageUtils.cameraRequestCode = CAPTURE
        // A non-null saved state means the activity was recreated while the camera was open, so
        // starting it again would launch a second capture.
        if (savedInstanceState == null) imageUtils.startCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, a non-OK result, or a null path from compressImage ends as
        // RESULT_CANCELED.
        val imagePath = if (requestCode == CAPTURE && resultCode == RESULT_OK) imageUtils.compressImage() else null
        if (imagePath == null) setResult(RESULT_CANCELED)
        else setResult(RESULT_OK, Intent().setData(Uri.fromFile(File(imagePath))))
        Transition.exit(this)
    }

    companion object {
        private const val CAPTURE = 1
    }
}
