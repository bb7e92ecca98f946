package com.lorronia.contactconverter.easytable.structure.cell

/**
 * A cell showing text on one line; text too wide for the cell is cut and ends in "...".
 * lineSpacing is set by callers for multi-line text, which the drawer doesn't wrap.
 */
class CellText : CellBaseData() {
    var text: String = ""
    var lineSpacing: Float = 0f
}
