/*
 * Backs an expandable, checkable list in which each group is a DuplicateContactModel and each
 * child is one of its ContactDataModel items; a group row shows the title, a coloured initial
 * badge and the item count, and a child row shows name, number and a delete checkbox. The
 * constructor list is snapshotted in lstDuplicateContactOriginal, and every title filter searches
 * that snapshot. Filter results, and updateOriginalList, are copied into lstDuplicateContact in
 * place, which keeps the same list object that was passed to the base constructor. Each checkbox
 * change recounts the selected children in all shown groups and reports the total through
 * DuplicateContactCount.
 */
package com.lorronia.contactconverter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.Filter
import android.widget.Filterable
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.datalayers.model.ContactDataModel
import com.lorronia.contactconverter.datalayers.model.DuplicateContactModel
import com.lorronia.contactconverter.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter
import com.lorronia.contactconverter.expandablecheckrecyclerview.models.CheckedExpandableGroup
import com.lorronia.contactconverter.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder
import com.lorronia.contactconverter.expandablerecyclerview.models.ExpandableGroup
import com.lorronia.contactconverter.expandablerecyclerview.viewholders.GroupViewHolder
import com.lorronia.contactconverter.utils.extensions.getNameFirstCharacter
import com.lorronia.contactconverter.utils.extensions.getRandomColor

import java.util.Locale

class DuplicateContactAdapter(
    var lstDuplicateContact: MutableList<DuplicateContactModel>,
    var context: Context,
    var duplicateContactCount: DuplicateContactCount
) : CheckableChildRecyclerViewAdapter<DuplicateContactAdapter.ContactHeaderViewHolder, DuplicateContactAdapter.ContactChildViewHolder>(
    lstDuplicateContact
), Filterable {
    private var toast: Toast? = null
    /**
     * Last filter result, set by publishResults; it is null until a filter has run, and
     * updateFilterAdapter uses !! on it.
     */
    var lstDuplicateSearchContact: List<DuplicateContactModel>? = null
    /**
     * Full, unfiltered set of groups, so a new search still matches against every group even after
     * the shown list has been narrowed.
     */
    var lstDuplicateContactOriginal: MutableList<DuplicateContactModel> = ArrayList()

    val duplicateContact: List<DuplicateContactModel>
        get() = lstDuplicateContact

    val duplicateSearchContact: List<Any>?
        get() = lstDuplicateSearchContact

    init {
        // Copies references rather than models, so selection flags changed through the shown list
        // are also seen in the snapshot.
        lstDuplicateContactOriginal.addAll(lstDuplicateContact)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                val lstNewDuplicate: MutableList<DuplicateContactModel> = ArrayList()
                // An empty query returns the snapshot itself, which puts every group back on
                // screen.
                if (constraint.isEmpty()) {
                    filterResults.values = lstDuplicateContactOriginal
                    filterResults.count = lstDuplicateContactOriginal.size
                } else {
                    // Both sides are lowercased, so the query "Jo" becomes "jo" and matches the
                    // title "John" through "john".
                    val filterPattern = constraint.toString().lowercase(Locale.getDefault())

                    for (duplicateContact in lstDuplicateContactOriginal) {
                        if (duplicateContact.title.lowercase(Locale.getDefault()).contains(filterPattern, false)) {
                            lstNewDuplicate.add(duplicateContact)
                        } else {
                            if (duplicateContact.title.contains(filterPattern, false)) {
                                lstNewDuplicate.add(duplicateContact)
                            }
                        }
                    }
                    filterResults.values = lstNewDuplicate
                    filterResults.count = lstNewDuplicate.size
                }
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Both branches of performFiltering store a list of DuplicateContactModel, which
                // makes this cast hold.
                lstDuplicateSearchContact = results.values as List<DuplicateContactModel>
                updateFilterAdapter()
            }
        }
    }

    override fun getItemCount(): Int {
        return super.getItemCount()
    }

    /**
     * Unlike the other two update methods, this one swaps the field to the given list instead of
     * changing its contents, so later clear/addAll calls act on that list.
     */
    fun updateAdapter(lstDuplicateSearchContact: MutableList<DuplicateContactModel>) {
        this.lstDuplicateContact = lstDuplicateSearchContact
        notifyDataSetChanged()
    }

    fun updateFilterAdapter() {
        // Filling in place keeps the list object shared with the base class;
        // lstDuplicateSearchContact is never this same object, so clear() does not empty the
        // source.
        lstDuplicateContact.clear()
        lstDuplicateContact.addAll(lstDuplicateSearchContact!!)
        notifyDataSetChanged()
    }

    fun updateOriginalList() {
        lstDuplicateContact.clear()
        lstDuplicateContact.addAll(lstDuplicateContactOriginal)
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindCheckChildViewHolder(
        holder: ContactChildViewHolder?,
        flatPosition: Int,
        group: CheckedExpandableGroup?,
        childIndex: Int
    ) {
        // Detaches the listener of a recycled holder first, so setting isChecked below does not
        // run it against the contact that was previously bound.
        holder?.cbDeleteContact?.setOnCheckedChangeListener(null)
        val duplicateSubContact =
            group?.items?.get(childIndex) as ContactDataModel
        holder?.cbDeleteContact?.isChecked = duplicateSubContact.isSelected
        holder?.tvContactName?.text = duplicateSubContact.contactName
        holder?.tvContactNumber?.text = duplicateSubContact.contactNumber

        holder?.cbDeleteContact?.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                // Starts at 1 to count the contact being checked, whose isSelected is still false
                // here; in a group of 3 with 2 already selected, cnt reaches 3, so the check is
                // undone and at least one contact per group stays unselected.
                var cnt = 1
                for (i in 0 until group?.items!!.size) {
                    val duplicateContact =
                        group.items[i] as ContactDataModel
                    if (duplicateContact.isSelected)
                        cnt++
                }
                if (cnt == group.items.size) {
                    /*Permanently deselect Checkbox If all Contact Are selected*/
                    duplicateSubContact.isSelected = false
                    holder.cbDeleteContact?.isChecked = false
                    // Kept in a field so the toast can be given centre gravity before it is shown.
                    toast =
                        Toast.makeText(context, R.string.one_contact_unselect_msg, Toast.LENGTH_SHORT)
                    toast!!.setGravity(Gravity.CENTER, 0, 0)
                    toast!!.show()
                } else
                    duplicateSubContact.isSelected = true
            } else
                duplicateSubContact.isSelected = false

            // Counts over lstDuplicateContact, which after filtering holds only the matching
            // groups.
            var totalDuplicateContact = 0
            for (i in 0 until lstDuplicateContact.size) {
                val duplicateContact =
                    lstDuplicateContact[i]
                duplicateContact.items.forEach {
                    if (it.isSelected)
                        totalDuplicateContact++
                }
            }
            duplicateContactCount.duplicateContactSize(totalDuplicateContact)
        }
    }

    /**
     * Receives the selected-child total after every checkbox change.
     */
    interface DuplicateContactCount {
        fun duplicateContactSize(size: Int)
    }


    /**
     * Cycles 0, 1, 2 with each group bind, in the order rows are bound rather than by position,
     * and is passed to getRandomColor; a group's colour can therefore change when its row is bound
     * again.
     */
    var posCode = 0
    override fun onBindGroupViewHolder(
        holder: ContactHeaderViewHolder?,
        flatPosition: Int,
        group: ExpandableGroup<*>?
    ) {
        holder?.tvContactName?.text = group?.title
        holder?.ivBg?.setColorFilter(
            getRandomColor(
                context,
                posCode
            )
        )
        holder?.tvContactFirstChar?.text = getNameFirstCharacter(
            group?.title!!
        )
        holder?.tvTotalContact?.text = (group?.items?.size).toString()
        holder?.ivArrow?.setBackgroundResource(R.drawable.ic_contact_arrow)
        // 90 degrees is the same angle collapse() sets; expand() turns the arrow to 270.
        holder?.ivArrow?.rotation = 90F
        posCode++
        if (posCode >= 3) {
            posCode = 0
        }
    }

    override fun onCreateCheckChildViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ContactChildViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_contact_child, parent, false)
        return ContactChildViewHolder(view)

    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): ContactHeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_contact_header, parent, false)
        return ContactHeaderViewHolder(view)
    }

    /**
     * Expanding and collapsing only change the arrow's rotation.
     */
    inner class ContactHeaderViewHolder(itemView: View?) : GroupViewHolder(itemView) {

        var ivBg = itemView?.findViewById<AppCompatImageView>(R.id.ivBg)
        var tvContactName = itemView?.findViewById<AppCompatTextView>(R.id.tvContactName)
        var tvTotalContact = itemView?.findViewById<AppCompatTextView>(R.id.tvTotalContact)
        var ivArrow = itemView?.findViewById<AppCompatImageView>(R.id.ivArrow)
        var cvName = itemView?.findViewById<CardView>(R.id.cvName)
        var tvContactFirstChar = itemView?.findViewById<AppCompatTextView>(R.id.tvContactFirstChar)

        private fun animateExpand() {
            ivArrow?.setBackgroundResource(R.drawable.ic_contact_arrow)
            ivArrow?.rotation = 270F
        }

        private fun animateCollapse() {
            ivArrow?.setBackgroundResource(R.drawable.ic_contact_arrow)
            ivArrow?.rotation = 90F
        }

        override fun expand() {
            animateExpand()
        }

        override fun collapse() {
            animateCollapse()
        }
    }

    /**
     * The adapter drives cbDeleteContact itself, while getCheckable gives the base class the
     * separate ctvContact view.
     */
    inner class ContactChildViewHolder(itemView: View?) : CheckableChildViewHolder(itemView) {

        var tvContactName = itemView?.findViewById<AppCompatTextView>(R.id.tvContactName)
        var tvContactNumber = itemView?.findViewById<AppCompatTextView>(R.id.tvContactNumber)
        var cbDeleteContact = itemView?.findViewById<AppCompatCheckBox>(R.id.cbDeleteContact)
        var ctvContact = itemView?.findViewById<AppCompatCheckedTextView>(R.id.ctvContact)

        override fun getCheckable(): Checkable {
            // Throws if the inflated layout has no ctvContact view.
            return ctvContact!!
        }
    }

}
