package com.lorronia.contactconverter.expandablecheckrecyclerview.models;

import com.lorronia.contactconverter.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * An expandable group whose children are shown with a Checkable. It extends the raw
 * ExpandableGroup so that subclasses can narrow getItems() to a typed list.
 */
@SuppressWarnings("rawtypes")
public class CheckedExpandableGroup extends ExpandableGroup {

    @SuppressWarnings("unchecked")
    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
    }
}
