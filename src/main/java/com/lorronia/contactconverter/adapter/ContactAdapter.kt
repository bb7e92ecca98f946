/*
 * Feeds a RecyclerView from a list of contacts: each row is inflated from item_contact_child, the
 * holder looks up its three views once, and each bind copies the contact at that position into
 * them. The adapter keeps the list it was given, not a copy, so changes to that list show only
 * after the caller notifies the adapter.
 */
package com.lorronia.contactconverter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.datalayers.model.ContactDataModel
import java.util.ArrayList

/**
 * One row per contact with its name and number. The delete box shows only for contacts whose
 * showDelete flag is set.
 */
class ContactAdapter(
    private val context: Context,
    private val lstContact: ArrayList<ContactDataModel>
) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    /**
     * One row per list entry; an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return lstContact.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_contact_child, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = lstContact[position]
        holder.tvContactName.text = contact.contactName
        holder.tvContactNumber.text = contact.contactNumber
        // Set on every bind because a recycled row keeps its previous visibility.
        holder.cbDeleteContact.visibility = if (contact.isShowDelete) View.VISIBLE else View.GONE
    }

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvContactName: AppCompatTextView = itemView.findViewById(R.id.tvContactName)
        val tvContactNumber: AppCompatTextView = itemView.findViewById(R.id.tvContactNumber)
        val cbDeleteContact: AppCompatCheckBox = itemView.findViewById(R.id.cbDeleteContact)
    }
}
