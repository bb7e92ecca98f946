package com.lorronia.contactconverter.easytable.structure.cell

/**
 * A cell showing text. Text too wide for the cell is cut and ends in "...". With isWordBreak it
 * wraps at spaces onto as many lines as the row height holds, lineSpacing points apart.
 */
class CellText : CellBaseData() {
    var text: String = ""
    var lineSpacing: Float = 0f
    var isWordBreak: Boolean = false
}
