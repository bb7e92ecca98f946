package com.lorronia.contactconverter.easytable.structure

import com.lorronia.contactconverter.easytable.settings.Settings
import com.lorronia.contactconverter.easytable.structure.cell.CellBaseData

/** One table row: its cells in column order, its height in points and its default settings. */
class Row(val cells: List<CellBaseData>) {
    var settings: Settings? = null
    var height: Float = 20f
}
