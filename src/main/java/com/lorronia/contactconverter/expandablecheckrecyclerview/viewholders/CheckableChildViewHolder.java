package com.lorronia.contactconverter.expandablecheckrecyclerview.viewholders;

import android.view.View;
import android.widget.Checkable;

import com.lorronia.contactconverter.expandablerecyclerview.viewholders.ChildViewHolder;

/**
 * Child row holding a Checkable, which the adapter resets to unchecked on every bind.
 */
public abstract class CheckableChildViewHolder extends ChildViewHolder {

    public CheckableChildViewHolder(View itemView) {
        super(itemView);
    }

    public abstract Checkable getCheckable();
}
