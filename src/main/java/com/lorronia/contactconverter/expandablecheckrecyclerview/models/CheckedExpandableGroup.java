package com.lorronia.contactconverter.expandablecheckrecyclerview.models;

import com.lorronia.contactconverter.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * An expandable group that keeps a checked flag per child, all unchecked at first. It extends the
 * raw ExpandableGroup so that subclasses can narrow getItems() to a typed list.
 */
@SuppressWarnings("rawtypes")
public class CheckedExpandableGroup extends ExpandableGroup {
    private final boolean[] checkedChildren;

    @SuppressWarnings("unchecked")
    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
        checkedChildren = new boolean[items == null ? 0 : items.size()];
    }

    /**
     * False for an index outside the children the group was created with.
     */
    public boolean isChildChecked(int childIndex) {
        return childIndex >= 0 && childIndex < checkedChildren.length && checkedChildren[childIndex];
    }

    public void setChildChecked(int childIndex, boolean checked) {
        if (childIndex >= 0 && childIndex < checkedChildren.length) {
            checkedChildren[childIndex] = checked;
        }
    }
}
