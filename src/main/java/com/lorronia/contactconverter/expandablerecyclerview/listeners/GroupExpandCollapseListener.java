/*
 * Callback contract that reports which ExpandableGroup was expanded or collapsed, passing the
 * group object itself rather than positions.
 */
package com.lorronia.contactconverter.expandablerecyclerview.listeners;

import com.lorronia.contactconverter.expandablerecyclerview.models.ExpandableGroup;

public interface GroupExpandCollapseListener {

    public void onGroupExpanded(ExpandableGroup group);


    public void onGroupCollapsed(ExpandableGroup group);
}
