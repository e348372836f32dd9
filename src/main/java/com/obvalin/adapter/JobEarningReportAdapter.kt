/*
 * Lists FormulaField entries as label-value rows, showing each field's display_name beside its
 * sum. The list may be null, in which case the adapter reports no rows.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.FormulaField

import java.util.ArrayList

class JobEarningReportAdapter(private val activity: Activity, private val formulaFieldList:ArrayList<FormulaField>?) : RecyclerView.Adapter<JobEarningReportAdapter.ViewHolder>() {


    /**
     * Inflates layout_job_earning_report_item without attaching it, leaving RecyclerView to add
     * the row to parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobEarningReportAdapter.ViewHolder {
        val layoutView:View = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            .let {
            it as LayoutInflater
        }.inflate(R.layout.layout_job_earning_report_item,parent , false)
        return ViewHolder(layoutView)
    }

    override fun onBindViewHolder(viewHolder: JobEarningReportAdapter.ViewHolder, position: Int) {
        // The non-null assertion is only reached with a list present, because getItemCount returns
        // 0 for a null list and RecyclerView then never asks to bind a row.
        val formulaField = formulaFieldList!![position]

        viewHolder.tvLabel.text = formulaField.display_name
        viewHolder.tvValue.text = formulaField.sum

    }

    override fun getItemCount(): Int {
        return formulaFieldList?.size ?: 0
    }


    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView) {
        val tvLabel: TextView = itemView.findViewById<TextView>(R.id.tvLabel)
        val tvValue: TextView = itemView.findViewById<TextView>(R.id.tvValue)
    }
}
