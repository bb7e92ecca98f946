/*
 * Lets a contact list report taps by position and long presses with the whole contact model.
 */
package com.lorronia.contactconverter.interfaces

import com.lorronia.contactconverter.datalayers.model.ContactModel

interface SelectContactInterface {
    fun singleClickContactSelection(position: Int)
    fun longClickContactSelection(model: ContactModel)
}
