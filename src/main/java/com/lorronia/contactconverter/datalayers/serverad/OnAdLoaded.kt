/*
 * Single-method callback that passes a Boolean ad load outcome to its implementer.
 */
package com.lorronia.contactconverter.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
