/*
 * A mutable record of one phone row, read and written only through its getters and setters; the
 * strings start null and both flags false until set.
 */
package com.lorronia.contactconverter.datalayers.model;

/**
 * One phone row of a contact. selected marks it for deletion; showDelete shows its delete box.
 */
public class ContactDataModel {
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String numberId;
    private String contactName;
    private String contactNumber;
    private String accountName;
    /**
     * selected and showDelete are kept apart: setting one never changes the other.
     */
    private boolean selected;
    /**
     * ContactAdapter reads this on each bind, so a change shows only once the row is bound again.
     */
    private boolean showDelete;

    public String getNumberId() {
        return numberId;
    }

    public void setNumberId(String numberId) {
        this.numberId = numberId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }
}
