package com.lorronia.contactconverter.easytable.structure.cell

import com.lorronia.contactconverter.easytable.settings.Settings

/** A table cell; alone it draws only its border. */
open class CellBaseData {
    var settings: Settings? = null
}
