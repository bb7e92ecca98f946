/*
 * Plain RecyclerView holder for child rows that adds nothing beyond passing the item view to
 * ViewHolder.
 */
package com.lorronia.contactconverter.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
