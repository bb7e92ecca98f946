package com.lorronia.contactconverter.easytable.settings

/** Horizontal place of a cell's text. JUSTIFY is drawn like LEFT. */
enum class HorizontalAlignment {
    LEFT, CENTER, RIGHT, JUSTIFY
}
