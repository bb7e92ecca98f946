package com.lorronia.contactconverter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.view.CustomRecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.activities.ContactActivity
import com.lorronia.contactconverter.datalayers.model.SelectContactModel
import com.lorronia.contactconverter.interfaces.SelectContactInterface
import java.util.ArrayList
import java.util.HashMap

class ContactWithHeaderAdapter(
    val context: ContactActivity,
    private var lstContactData: ArrayList<SelectContactModel>,
    val selectContactInterface: SelectContactInterface
) : RecyclerView.Adapter<ContactWithHeaderAdapter.HeaderViewHolder>() {

    // Child adapters cached by header position
    var hashMap: HashMap<Int, ContactItemAdapter> = HashMap()

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return lstContactData.size
    }

    /**
     * This keeps the caller's list reference without copying it. The cached child adapters belong
     * to the old sections, so they are dropped.
     */
    fun updateAdapter(lstData: ArrayList<SelectContactModel>) {
        lstContactData = lstData
        hashMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Every cached child list is refreshed first so that selection changes show in each section,
     * and then the headers are redrawn.
     */
    fun updateContactAdapter() {
        for ((_, value) in hashMap) {
            value.notifyDataSetChanged()
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        val headerData = lstContactData[position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvHeaderText).text = headerData.headerName
        // The cache is keyed by position and cleared by updateAdapter. Until then a position keeps
        // the child adapter, and so the contact list, it was first bound with.
        if (!hashMap.containsKey(position)) {
            val contactItemAdapter = ContactItemAdapter(context, headerData.lstContact, selectContactInterface)
            holder.itemView.findViewById<CustomRecyclerView>(R.id.rvContact).setAdapter(contactItemAdapter)
            hashMap[position] = contactItemAdapter
        } else {
            // Reusing the cached adapter keeps the child's list shared by reference with the
            // section's lstContact.
            holder.itemView.findViewById<CustomRecyclerView>(R.id.rvContact).setAdapter(hashMap[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_contact_header_file, parent, false)
        return HeaderViewHolder(view)
    }
}
