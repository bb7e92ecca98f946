package com.lorronia.contactconverter.datalayers.model;

import com.lorronia.contactconverter.expandablecheckrecyclerview.models.CheckedExpandableGroup;

import java.util.List;

/**
 * A group of contacts sharing one number, titled with a contact name.
 */
public class DuplicateContactModel extends CheckedExpandableGroup {

    public DuplicateContactModel(String title, List<ContactDataModel> items) {
        super(title, items);
    }

    /**
     * The same list as the base class holds, typed for callers.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ContactDataModel> getItems() {
        return (List<ContactDataModel>) super.getItems();
    }
}
