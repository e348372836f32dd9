/*
 * A custom field on the verification screen that lets the user attach up to six images. It shows
 * them in a horizontal list, uploads each one, and stores the field's value as a JSON array of the
 * images' server URLs. render loads existing values from the field's shownValue into imagesList
 * and hands that list to SignupTemplateImageAdapter. New images arrive one at a time through
 * compressAndSaveImageBitmap or as a batch through updateMultipleImages; both mark items
 * UPLOADING, upload them, and rewrite the field through updateCustomField. render must run before
 * the add button is tapped, because the click handler and updateCustomField dereference
 * customField with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.CameraActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SignupTemplateImageView(private val verificationActivity: VerificationActivity) : CustomField.Listener {

    private val TAG: String = "SignupTemplateImageView"
    private val view: View = (verificationActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_template_image, null)
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val rlAddImages: RelativeLayout = view.findViewById(R.id.rlAddImages)
    private val llImages: LinearLayout = view.findViewById(R.id.llImages)
    private val rvAddedImages: RecyclerView = view.findViewById(R.id.rvImages)
    /**
     * Ordered list of every attached image. Its order is the order of URLs written by
     * updateCustomField, and its size drives the six-image cap in checkForImageUpload.
     */
    private var imagesList: ArrayList<ImageListItem> = ArrayList()
    private var customFieldImageAdapter: SignupTemplateImageAdapter? = null
    private var customField: CustomField? = null
    /**
     * Used for compression and for gallery requests that arrive through
     * onRequestPermissionsResult. The chooser dialog opens the gallery with its own separate
     * instance.
     */
    var imageUtils: ImageUtils

    init {
        rvAddedImages.layoutManager = LinearLayoutManager(verificationActivity, LinearLayoutManager.HORIZONTAL, false)
        imagesList.clear()

        imageUtils = ImageUtils(verificationActivity)
        // Records this field on the activity as customFieldPosition before the chooser opens.
        // customField is set only by render or reflect, so a tap before either of them throws.
        Utils.setOnClickListener(View.OnClickListener {
            verificationActivity.customFieldPosition = customField!!
            Utils.hideSoftKeyboard(verificationActivity, tvCustomFieldLabel)
            showImageChooserDialog()
        }, rlAddImages)
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField!!.setListener(this)

        var fleetData = customField!!.shownValue
        val ssb = SpannableStringBuilder()
        ssb.append(instance.getLabelName(verificationActivity))
        if (customField!!.isMandatory) {
            val start = ssb.length
            ssb.append("*")
            val end = ssb.length
            ssb.setSpan(ForegroundColorSpan(Color.RED),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvCustomFieldLabel.text = ssb

        // Gson handles a JSON array such as ["u1","u2"]; per Gson's documented behaviour an empty
        // string yields null, which leaves no items. If parsing throws and the value starts with
        // "[", every bracket is stripped and the rest is split on commas without trimming, so "[a,
        // b]" gives "a" and " b". Any other value becomes a single entry.
        val fetchedData: ArrayList<String>? = try {
            Gson().fromJson(fleetData, object : TypeToken<ArrayList<String>?>() {}.type)
        } catch (e: Exception) {
            fleetData = Utils.assign(fleetData)
            if (!Utils.isEmpty(fleetData) && fleetData[0] == '[') {
                val str = fleetData.replace("[\\[\\]]".toRegex(), "")
                ArrayList(str.split(","))
            } else {
                val list = arrayListOf<String>()
                list.add(fleetData)
                list
            }
        }

        Log.e(TAG, "fleet_data: $fleetData")

        imagesList = ArrayList()
        // Each stored entry becomes an item whose serverUrl is that entry, marked LOADING rather
        // than UPLOADING.
        fetchedData?.forEach {
            imagesList.add(ImageListItem(it).apply {
                serverUrl = it
                event = Constants.ActionEvent.LOADING
            })
        }
        // With no stored images, the adapter is left null here and is created later by the first
        // upload path that adds an item.
        if (imagesList.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldImageAdapter = SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        checkForImageUpload()
        // This runs after checkForImageUpload because that call sets the add button back to
        // VISIBLE whenever there are fewer than six images.
        if (instance.isReadOnly) {
            rlAddImages.visibility = View.GONE
        }
        return view
    }

    override fun getItemView(): View {
        return this.view
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray) {
        // Only the first grant result is checked. An empty array gives null and falls into the
        // denial branch. A granted but unknown request code does nothing.
        when (grantResults.firstOrNull()) {
            PackageManager.PERMISSION_GRANTED -> {
                when (requestCode) {
                    // Camera results come back with request code 512, the same code the chooser
                    // dialog uses.
                    PERM_CAMERA -> {
                        val intent = Intent(verificationActivity, CameraActivity::class.java)
                        verificationActivity.startActivityForResult(intent, 512)
                    }
                    PERM_READ_FILE -> {
                        compressAndSaveImageBitmap()
                    }
                    PERM_OPEN_GALLERY -> {
                        imageUtils.setGalleryRequestCode(563)
                        imageUtils.openGallery()
                    }
                    PERM_SAVE_BITMAP -> {
                        compressAndSaveImageBitmap()
                    }
                }
            }
            else -> {
                Utils.snackBar(verificationActivity, Restring.getString(verificationActivity, R.string.permission_was_not_granted_text), rlAddImages, 0)
            }
        }
    }

    /**
     * The item is added as UPLOADING before the upload starts, so getStatus reports it as
     * processing meanwhile. updateCustomField runs right away and writes whatever serverUrl the
     * item currently holds.
     */
    private fun uploadCustomFieldImage(imagePath: String) {
        val imageListItem = ImageListItem(imagePath).apply {
            event = Constants.ActionEvent.UPLOADING
        }
        imagesList.add(imageListItem)
        llImages.visibility = View.VISIBLE
        // An existing adapter is refreshed and the cap is rechecked; otherwise a new adapter is
        // built on imagesList and attached.
        customFieldImageAdapter?.let {
            it.notifyDataSetChanged()
            checkForImageUpload()
        }
                ?: kotlin.run {
                    customFieldImageAdapter = SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
                    rvAddedImages.adapter = customFieldImageAdapter
                }
        updateCustomField()

        //Upload Images to Aws
        AppManager.getInstance().uploadFile(verificationActivity, imagePath, "task_images", object : AWSUploadListener {
            // A failed image is dropped from the list entirely, and the field is rewritten without
            // it.
            override fun onError() {
                imageListItem.event = Constants.ActionEvent.ERROR
                imagesList.remove(imageListItem)
                customFieldImageAdapter!!.notifyDataSetChanged()
                checkForImageUpload()
                updateCustomField()
            }

            override fun onSuccess(imageUrl: String?) {
                // With a null URL the item keeps its UPLOADING state, so getStatus still reports
                // it as processing.
                imageUrl?.let {
                    imageListItem.apply {
                        serverUrl = it
                        event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                    }
                }
                customFieldImageAdapter!!.notifyDataSetChanged()
                checkForImageUpload()
                updateCustomField()
            }
        })
    }

    /**
     * A null list is ignored. Items are appended and written to the field before any upload
     * begins, then uploaded one after another.
     */
    fun uploadMultipleImages(pendingList: ArrayList<ImageListItem>?) {
        if (pendingList == null) return

        imagesList.addAll(pendingList)
        llImages.visibility = View.VISIBLE
        customFieldImageAdapter?.let {
            it.notifyDataSetChanged()
        }
                ?: kotlin.run {
                    customFieldImageAdapter = SignupTemplateImageAdapter(verificationActivity, imagesList, customField!!)
                    rvAddedImages.adapter = customFieldImageAdapter
                }
        updateCustomField()

        //Upload Images to Aws
        if (pendingList.isNotEmpty()) {
            uploadMultipleImagesOnAws(pendingList, 0, object : ImageUtils.MultiImageUploadCallback<ImageListItem> {
                override fun allImagesUploaded() {
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    checkForImageUpload()
                    // needsUpdate is cleared only after every item in the batch has succeeded.
                    customField!!.setNeedsUpdate(false)
                    updateCustomField()
                }

                override fun imageUploadSuccess(imageUrl: String?, item: ImageListItem) {
                    imageUrl?.let {
                        item.serverUrl = it
                        item.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                    }
                }

                override fun imageUploadError(imagePath: String?, listItem: ImageListItem) {
                    // Any single failure removes the whole batch, including items that already
                    // uploaded. The chain also stops, since the next upload is started only from
                    // onSuccess.
                    imagesList.removeAll(pendingList)
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    checkForImageUpload()
                    updateCustomField()
                }
            })
        }
    }

    internal fun checkForImageUpload() {
        // Five images keep the add button visible; the sixth hides it.
        rlAddImages.visibility = if (imagesList.size >= 6) View.GONE else View.VISIBLE
    }

    fun compressAndSaveImageBitmap() {
        val imagePath = imageUtils.compressImage()
        Log.e(TAG, "Image Path: $imagePath")
        // When compression gives no path, nothing is added and only the snack bar appears.
        if (imagePath == null) {
            Utils.snackBar(verificationActivity, Restring.getString(verificationActivity, R.string.could_not_read_from_source_text), rlAddImages, 0)
            return
        }

        uploadCustomFieldImage(imagePath)
    }

    fun updateMultipleImages(imageUris: ArrayList<Uri>) {
        if (verificationActivity.isFinishing) return

        val imagePaths = ArrayList<String>()
        imageUris.forEach {
            // Names carry milliseconds to tell images copied in quick succession apart; "hh" is
            // the 12-hour clock.
            val fileName = "Image_" + SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date()) + ".jpg"
            var path: String? = null
            // path is read as soon as copyFileFromUri returns, so only a copy reported
            // synchronously inside that call counts. onError leaves path null, which leads to the
            // snack bar.
            imageUtils.copyFileFromUri(it, fileName, object : ImageUtils.CopyFileCallback {
                override fun onFileCopied(imagePath: String) {
                    path = imagePath
                }

                override fun onError() {
                }
            })
            if (path != null) {
                imagePaths.add(path!!)
            } else {
                Utils.snackBar(verificationActivity, Restring.getString(verificationActivity, R.string.could_not_read_from_source_text), rlAddImages, 0)
            }
        }
        // The loading indicator is hidden after copying, whether or not any copy succeeded.
        verificationActivity.hideLoading()

        val uploadList = ArrayList<ImageListItem>()
        for (imagePath in imagePaths) {
            val imageListItem = ImageListItem(imagePath).apply {
                event = Constants.ActionEvent.UPLOADING
                caption = ""
                // imagesList is unchanged until uploadMultipleImages runs, so every item in the
                // batch gets the same position. With two existing images and three picked, all
                // three get position 2.
                position = imagesList.size
            }
            uploadList.add(imageListItem)
        }
        uploadMultipleImages(uploadList)
    }

    /**
     * Uploads imageList[position], then recurses on success. For three items that is 0, 1, 2 and
     * then allImagesUploaded. position must be a valid index, and the caller skips empty lists.
     * Without network or cache it returns with no callback, leaving the items UPLOADING.
     */
    internal fun uploadMultipleImagesOnAws(imageList: ArrayList<ImageListItem>, position: Int, multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<ImageListItem>) {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(verificationActivity)) return

        //Upload Images to Aws
        val listItem = imageList[position]
        AppManager.getInstance().uploadFile(verificationActivity, listItem.imageUrl, "task_images", object : AWSUploadListener {
            override fun onError() {
                multiImageUploadCallback.imageUploadError(listItem.imageUrl, listItem)
            }

            override fun onSuccess(imageUrl: String?) {
                multiImageUploadCallback.imageUploadSuccess(imageUrl, listItem)
                if (position + 1 < imageList.size) {
                    uploadMultipleImagesOnAws(imageList, position + 1, multiImageUploadCallback)
                } else {
                    multiImageUploadCallback.allImagesUploaded()
                }
            }
        })
    }

    /**
     * Returns the status of the first image that is still processing,
     * or SUCCESSFULLY_UPLOADED when none is.
     */
    override fun getStatus(): Constants.ActionEvent {
        if (imagesList.isEmpty()) return Constants.ActionEvent.NONE

        var status: Constants.ActionEvent? = null
        // The loop stops at the first processing item. If none is processing, the last inspected
        // event is discarded and SUCCESSFULLY_UPLOADED is returned; for example,
        // [SUCCESSFULLY_UPLOADED, UPLOADING, ERROR] yields UPLOADING.
        for (i in imagesList) {
            status = i.event
            if (status!!.isProcessing) break
        }
        if (status != null && status.isProcessing) {
            return status
        }
        return Constants.ActionEvent.SUCCESSFULLY_UPLOADED
    }

    override fun reflect(customField: CustomField) {
        // Only swaps the field reference; it neither re-renders nor registers this object as the
        // new field's listener.
        this.customField = customField
    }

    fun deleteImage(position: Int) {
        // position must be a valid index and the adapter must already exist.
        imagesList.removeAt(position)
        customFieldImageAdapter!!.notifyDataSetChanged()
        checkForImageUpload()
        // Removing the last image clears both values to "" rather than writing an empty JSON
        // array.
        if (imagesList.size <= 0) {
            llImages.visibility = View.GONE
            customField!!.fleet_data = ""
            customField!!.data = ""
        } else {
            updateCustomField()
        }
    }

    internal fun updateCustomField() {
        val list = arrayListOf<String?>()

        imagesList.forEach {
            list.add(it.serverUrl)
        }

        // An item whose serverUrl is null appears as null in the array, for example ["u1",null].
        // fleet_data and data always receive the same string.
        val jsonString = Gson().toJson(list, object : TypeToken<ArrayList<String?>>() {}.type)
        customField!!.fleet_data = jsonString
        customField!!.data = jsonString
    }

    /**
     * Camera opens CameraActivity with request code 512. Gallery uses a fresh ImageUtils set to
     * request code 563. Any exception while building the dialog is logged and no dialog is shown.
     */
    private fun showImageChooserDialog() {
        try {
            val dialog = Dialog(verificationActivity, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_image_chooser)

            val lp = dialog.window!!.attributes
            // Dims the screen behind the dialog to 60 percent; FLAG_DIM_BEHIND is required for
            // dimAmount to apply.
            lp.dimAmount = 0.6f
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val camera = dialog.findViewById<Button>(R.id.btnCamera)
            val gallery = dialog.findViewById<Button>(R.id.btnGallery)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
            camera.text = Restring.getString(verificationActivity, R.string.camera)
            gallery.text = Restring.getString(verificationActivity, R.string.gallery)
            tvTitle.text = Restring.getString(verificationActivity, R.string.pick_image_from)

            camera.setOnClickListener { view ->
                dialog.dismiss()
                val intent = Intent(verificationActivity, CameraActivity::class.java)
                verificationActivity.startActivityForResult(intent, 512)
            }
            gallery.setOnClickListener { view ->
                dialog.dismiss()
                val imageUtils = ImageUtils(verificationActivity)
                imageUtils.setGalleryRequestCode(563)
                imageUtils.openGallery()
            }
            dialog.show()
        } catch (e: Exception) {
            Log.e("CustomFieldImageView", "Crashed: $e")
        }
    }

    /**
     * Returns this object, whereas getItemView returns the inflated layout.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Permission request codes matched in onRequestPermissionsResult. They are separate from the
     * activity result codes 512 and 563. READ_FILE and SAVE_BITMAP lead to the same compression
     * step.
     */
    companion object {
        private const val PERM_CAMERA = 201
        private const val PERM_READ_FILE = 202
        private const val PERM_OPEN_GALLERY = 203
        private const val PERM_SAVE_BITMAP = 204
    }
}
