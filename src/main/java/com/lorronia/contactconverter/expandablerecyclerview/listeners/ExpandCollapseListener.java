/*
 * Callback contract that reports a group's expansion or collapse as a start position and a row
 * count.
 */
package com.lorronia.contactconverter.expandablerecyclerview.listeners;

public interface ExpandCollapseListener {


    public void onGroupExpanded(int positionStart, int itemCount);


    public void onGroupCollapsed(int positionStart, int itemCount);
}
