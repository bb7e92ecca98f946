/*
 * Binds each ContactModel to a row showing its name, an avatar and a selection mark, and forwards
 * taps to the SelectContactInterface. The holder caches no views, so every bind looks each view up
 * again with findViewById. Paired views get both visibility states set, since recycled rows keep
 * whatever the previous row left. The selection mark depends on ContactActivity's
 * isMultipleSelect, read at bind time, so a mode change shows only after the adapter is notified.
 * ContactWithHeaderAdapter creates one instance per header section.
 */
package com.lorronia.contactconverter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.activities.ContactActivity
import com.lorronia.contactconverter.datalayers.model.ContactModel
import com.lorronia.contactconverter.interfaces.SelectContactInterface
import java.util.ArrayList
import java.util.Locale

class ContactItemAdapter(
        val context: ContactActivity,
        private var lstContactData: ArrayList<ContactModel>,
        private val selectContactInterface: SelectContactInterface
) : RecyclerView.Adapter<ContactItemAdapter.ContactViewHolder>() {

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return lstContactData.size
    }


    override fun onBindViewHolder(holder: ContactItemAdapter.ContactViewHolder, position: Int) {
        val contactData = lstContactData[position]

        //        Add Contact Name Here
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvItemText).text = contactData.name

        holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectContact).setImageResource(R.drawable.ic_green_circle_fill_background)

        // The divider is hidden only for the last row; the else branch restores it because a
        // holder reused from the last row would otherwise stay without one.
        if (position == lstContactData.size - 1) {
            holder.itemView.findViewById<View>(R.id.viewLine).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.viewLine).visibility = View.VISIBLE
        }

        // Photo if present, else the initials, else the default profile image
        if (contactData.contactIcon != null) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivContactImage).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvShortName).visibility = View.GONE
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivContactImage).setImageBitmap(contactData.contactIcon)
        } else {
            // With no photo, an empty short name falls back to the default profile image instead
            // of a blank initials view.
            if (contactData.contactShortName.isEmpty()) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivContactImage).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvShortName).visibility = View.GONE
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivContactImage).setImageResource(R.drawable.ic_default_profile)
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.ivContactImage).visibility = View.GONE
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvShortName).visibility = View.VISIBLE
                // Initials are uppercased with the device locale, so "ab" shows as "AB".
                holder.itemView.findViewById<TextView>(R.id.tvShortName).text = contactData.contactShortName.uppercase(Locale.getDefault())
            }
        }

        if (context.isMultipleSelect)
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectContact).visibility = View.GONE
        else
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectContact).visibility = View.VISIBLE

        // The mark is chosen from isSelect on every bind, so a recycled row never keeps another
        // contact's state.
        if (contactData.isSelect) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectContact).setImageResource(R.drawable.ic_green_circle_fill_background)
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectContact).setImageResource(R.drawable.ic_green_circle_withoutfill_background)
        }


        holder.itemView.setOnClickListener {
            // A plain tap is routed to longClickContactSelection with this row's contact.
            selectContactInterface.longClickContactSelection(contactData)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        // The row is inflated with the activity rather than parent.context; attachToRoot is false
        // because RecyclerView adds the view itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_contact_items, parent, false)
        return ContactViewHolder(view)
    }

}
