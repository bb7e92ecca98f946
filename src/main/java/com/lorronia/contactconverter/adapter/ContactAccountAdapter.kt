/*
 * Lists contact accounts, one row each, showing the account name, its contact count and its
 * duplicate text. The name and a header view are tinted with a colour from getColorCode. The
 * colour index posCode is adapter-wide state that advances on every bind, so a row's colour
 * follows the order rows are bound in rather than its position. Tapping a row hands its model to
 * the ContactAccountClick supplied by the caller.
 */
package com.lorronia.contactconverter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.datalayers.model.ContactAccountModel
import com.lorronia.contactconverter.utils.extensions.getAccountName
import com.lorronia.contactconverter.utils.extensions.getColorCode
import java.util.ArrayList

class ContactAccountAdapter(
        private val context: Context,
        lstContactAccount: ArrayList<ContactAccountModel>,
        var contactAccountClick: ContactAccountClick
) : RecyclerView.Adapter<ContactAccountAdapter.MyViewHolder>() {
    // Cycles through the colour variants as rows are bound
    var posCode = 0
    /**
     * This is a public var held by reference; updateList swaps it and redraws, while assigning it
     * directly does not notify the adapter.
     */
    var lstContactAccount: ArrayList<ContactAccountModel> = lstContactAccount

    fun updateList(lstContactAccount: ArrayList<ContactAccountModel>) {
        this.lstContactAccount = lstContactAccount
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return lstContactAccount.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val dataModel = lstContactAccount[position]
        holder.tvAccountName.text = dataModel.accountName.getAccountName()
        // For example, a total of 12 gives "12", a space, then the contacts string resource.
        holder.tvTotalContact.text = dataModel.totalContactInAccount.toString() + " " + context.getString(R.string.contacts)
        holder.tvDuplicateContact.text = dataModel.duplicateContactInAccount
        holder.itemView.setOnClickListener { contactAccountClick.onClick(dataModel) }
        holder.tvAccountName.setTextColor(getColorCode(dataModel.accountName, context,posCode))
        holder.cvName.setBackgroundColor(getColorCode(dataModel.accountName, context,posCode))
        // This advances only after both views have used the same index, and it wraps 0→1→2→0, so
        // the sequence repeats every three binds.
        posCode++
        if(posCode>=3)
            posCode=0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact_account, parent, false))
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvAccountName: AppCompatTextView = itemView.findViewById(R.id.tvAccountName)

        var tvTotalContact: AppCompatTextView = itemView.findViewById(R.id.tvTotalContact)

        var tvDuplicateContact: AppCompatTextView = itemView.findViewById(R.id.tvDuplicateContact)

        var cvName: View = itemView.findViewById(R.id.cvName)

    }

    /**
     * The parameter is nullable, although this adapter always passes the bound row's model.
     */
    interface ContactAccountClick {
        fun onClick(contactAccountModel: ContactAccountModel?)
    }
   }
