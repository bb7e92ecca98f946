package com.lorronia.contactconverter.easytable.settings

import com.tom_roush.pdfbox.pdmodel.font.PDFont

/**
 * Text settings for a row or a cell. A value left null is taken from the row, then from the
 * table.
 */
class Settings {
    var font: PDFont? = null
    var fontSize: Int? = null
    var horizontalAlignment: HorizontalAlignment? = null
    var verticalAlignment: VerticalAlignment? = null
}
