/*
 * Callback that takes the flat position of a clicked group row and returns a boolean.
 */
package com.lorronia.contactconverter.expandablerecyclerview.listeners;

public interface OnGroupClickListener {


    public boolean onGroupClick(int flatPos);
}
