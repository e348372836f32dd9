/*
 * Shows the images of one image field in a RecyclerView, reading the shared imagesList that the
 * owning SignupTemplateImageView changes. Each row loads its picture through PicassoUtils and
 * shows a spinner while its event is processing. Delete taps go back by position to that view,
 * which does the removal.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.customview.SignupTemplateImageView
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.PicassoUtils

/**
 * The images of an image custom field: each with a spinner while it uploads, and a delete
 * control unless the field is read-only.
 */
class SignupTemplateImageAdapter(
    private val activity: VerificationActivity,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField?
) : RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_signup_template_image, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = imagesList[position]
        // The server URL is preferred once known, with the local imageUrl used until then; the
        // placeholder covers both loading and failure.
        PicassoUtils.load(activity, item.serverUrl ?: item.imageUrl).placeholder(R.mipmap.profile_placeholder).error(R.mipmap.profile_placeholder).fit().centerCrop().into(holder.ivImage)
        holder.pbUploading.visibility = if (item.event.isProcessing) View.VISIBLE else View.GONE
        // A null customField counts as editable, so the delete control shows.
        holder.ivDelete.visibility = if (customField?.isReadOnly == true) View.GONE else View.VISIBLE
        // The tap requires customField, its listener and that listener's view, which must be a
        // SignupTemplateImageView; the position is read when the tap happens.
        holder.ivDelete.setOnClickListener {
            (customField!!.getListener()!!.getView() as SignupTemplateImageView).deleteImage(holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount() = imagesList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val pbUploading: ProgressBar = itemView.findViewById(R.id.pbUploading)
    }
}
