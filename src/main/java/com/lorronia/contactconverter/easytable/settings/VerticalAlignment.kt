package com.lorronia.contactconverter.easytable.settings

/** Vertical place of a cell's text. */
enum class VerticalAlignment {
    TOP, MIDDLE, BOTTOM
}
