/*
 * Shows saved files as a RecyclerView list: each row gets a name, a formatted date, a size and a
 * type icon, and the row is tinted when its model is selected. The adapter keeps its own
 * multi-select flag, which decides whether the select icon is visible and where clicks are sent. A
 * long press outside multi-select turns the flag on and reports the file to the selection
 * callback. A plain tap either reports the model, in multi-select, or reports the row position
 * otherwise.
 */
package com.lorronia.contactconverter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.datalayers.model.SavedAllFilesModel
import com.lorronia.contactconverter.interfaces.ClickFileSelectionInterface
import com.lorronia.contactconverter.utils.extensions.getFileTypeImage
import com.lorronia.contactconverter.utils.extensions.getDate

class SavedAllFilesAdapter(
    val context: Context,
    private var lstFileData: ArrayList<SavedAllFilesModel>,
    private val clickFileSelectionInterface: ClickFileSelectionInterface,
    var isMultipleSelect: Boolean
) : RecyclerView.Adapter<SavedAllFilesAdapter.SavedFileViewHolder>()
{
    override fun getItemCount(): Int
    {
        return lstFileData.size
    }

    /**
     * Swaps in the new list reference and redraws every row, so selection marks and the
     * multi-select icon are refreshed together.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateAdapter(lstFiles: ArrayList<SavedAllFilesModel>)
    {
        this.lstFileData = lstFiles
        notifyDataSetChanged()
    }

    /**
     * Does not notify, so rows already on screen keep their old icon visibility until they are
     * bound again, for example through updateAdapter.
     */
    fun updateMultiSelection(isMultipleSelect: Boolean)
    {
        this.isMultipleSelect = isMultipleSelect
    }

    override fun onBindViewHolder(holder: SavedFileViewHolder, i: Int)
    {
        val model = lstFileData[i]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvFileName).text = model.fileName
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvFileDate).text = getDate(model.date)
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvfileSize).text = model.fileSize
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivFileType)
                .setImageResource(getFileTypeImage(model.fileType))


        // The select icon is shown only in multi-select mode, but its fill and the row tint below
        // follow isSelected in both modes.
        if (isMultipleSelect)
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectFiles).visibility = View.VISIBLE
        else
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectFiles).visibility = View.GONE

        if (model.isSelected) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectFiles)
                    .setImageResource(R.drawable.ic_green_circle_fill_background)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_light_green))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivSelectFiles)
                    .setImageResource(R.drawable.ic_green_circle_withoutfill_background)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        }

        // The adapter flips its own flag before the callback so later taps on any row go through
        // the multi-select branch; a long press while already in multi-select is consumed and does
        // nothing.
        holder.itemView.setOnLongClickListener {
            if (!isMultipleSelect) {
                isMultipleSelect = true
                clickFileSelectionInterface.longClickFileSelection(model)
            }
            return@setOnLongClickListener true
        }

        // The tap passes the bound position i rather than the model, so the receiver must look it
        // up in the same list.
        holder.itemView.setOnClickListener {
            if (isMultipleSelect)
                clickFileSelectionInterface.longClickFileSelection(model)
            else
                clickFileSelectionInterface.singleClickFileSelection(i)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedFileViewHolder
    {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_show_all_saved_files, parent, false)
        return SavedFileViewHolder(view)
    }

    inner class SavedFileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
