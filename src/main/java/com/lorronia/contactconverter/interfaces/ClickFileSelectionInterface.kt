/*
 * Lets a file list report taps by position and long presses with the whole saved-file model.
 */
package com.lorronia.contactconverter.interfaces

import com.lorronia.contactconverter.datalayers.model.SavedAllFilesModel

interface ClickFileSelectionInterface {
    fun singleClickFileSelection(position: Int)
    fun longClickFileSelection(model: SavedAllFilesModel)
}
