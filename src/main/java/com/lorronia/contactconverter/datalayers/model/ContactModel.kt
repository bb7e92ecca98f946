/*
 * Holds one contact's id, name, phone, selection flag, optional icon and short name.
 */
package com.lorronia.contactconverter.datalayers.model

import android.graphics.Bitmap

data class ContactModel(var id: Int, var name: String, var phone: String, var isSelect: Boolean, var contactIcon: Bitmap?, var contactShortName: String)
