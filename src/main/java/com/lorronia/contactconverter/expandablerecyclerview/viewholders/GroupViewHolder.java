/*
 * Base holder for a group row that reports clicks on its whole item view to an
 * OnGroupClickListener, identified by adapter position. The constructor registers the holder as
 * the view's click handler. The listener is set later, and clicks that come before it is set are
 * ignored. expand and collapse do nothing here, so subclasses can override them.
 */
package com.lorronia.contactconverter.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorronia.contactconverter.expandablerecyclerview.listeners.OnGroupClickListener;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public void expand() {

    }

    public void collapse() {

    }

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an adapter update
            // is pending; the listener's boolean result is not used.
            listener.onGroupClick(getAdapterPosition());
        }
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }
}
