package com.lorronia.contactconverter.easytable.structure

import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font

/**
 * Rows drawn under each other in columns of fixed widths. font and fontSize apply where neither
 * the cell nor the row sets them.
 */
class Table private constructor(
    val rows: List<Row>,
    val columnWidths: List<Float>,
    val font: PDFont,
    val fontSize: Int
) {

    class TableBuilder {
        private val rows = ArrayList<Row>()
        private val columnWidths = ArrayList<Float>()
        private var font: PDFont = PDType1Font.HELVETICA
        private var fontSize: Int = 12

        /** Adds one column per width, in points, left to right. */
        fun addColumnsOfWidth(vararg widths: Float): TableBuilder {
            columnWidths.addAll(widths.toList())
            return this
        }

        fun fontSize(fontSize: Int): TableBuilder {
            this.fontSize = fontSize
            return this
        }

        fun font(font: PDFont): TableBuilder {
            this.font = font
            return this
        }

        fun addRow(row: Row): TableBuilder {
            rows.add(row)
            return this
        }

        fun build(): Table {
            return Table(ArrayList(rows), ArrayList(columnWidths), font, fontSize)
        }
    }
}
