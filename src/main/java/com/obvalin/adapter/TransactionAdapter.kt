/*
 * Binds each wallet transaction in the caller's list to one item_transaction row, showing its
 * reference, description, time and amount. Debits get a minus sign and red text, and every other
 * type gets a plus sign and green text. Each holder looks up its four views once, and RecyclerView
 * reuses it for other rows.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.model.Transaction
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

/**
 * A row a transaction: reference, description, time, and the amount signed by its type (1 debit,
 * 2 credit).
 */
class TransactionAdapter(private val activity: Activity, private val transactionList: ArrayList<Transaction>) :
    RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_transaction, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = transactionList[position]
        // Only type 1 counts as a debit, so any other transactionType is shown as a credit, not
        // just 2.
        val isDebit = transaction.transactionType == 1
        holder.tvReferenceId.text = Utils.assign(transaction.referenceId)
        holder.tvDescription.text = Utils.assign(transaction.description)
        holder.tvTime.text = DateUtils.getInstance().parseDateAs(transaction.creationDatetime, "hh:mm a", activity)
        // The sign goes in front of the locale-formatted amount, so a debit reads "- " and then
        // the text Utils.convertToTwoDecimal gives.
        holder.tvAmount.text = (if (isDebit) "- " else "+ ") +
                Utils.convertToTwoDecimal(transaction.amount, Dependencies.getLocale(activity))
        holder.tvAmount.setTextColor(ContextCompat.getColor(activity, if (isDebit) R.color.red else R.color.green))
    }

    /**
     * The adapter keeps the list it was given, not a copy, so later changes to that list show only
     * after the adapter is notified.
     */
    override fun getItemCount() = transactionList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvReferenceId: TextView = itemView.findViewById(R.id.tvReferenceId)
        val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    }
}
