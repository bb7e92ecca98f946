/*
 * Mutable record of one saved file, listed and marked selected by the saved-files adapter.
 */
package com.lorronia.contactconverter.datalayers.model

class SavedAllFilesModel
{

    var filePath: String = ""
    var fileType: String = ""
    var fileName: String = ""
    var fileSize: String = ""
    var date: Long = 0L
    var isSelected: Boolean = false

}
