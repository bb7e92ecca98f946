package com.lorronia.contactconverter.easytable

import com.lorronia.contactconverter.easytable.settings.HorizontalAlignment
import com.lorronia.contactconverter.easytable.settings.VerticalAlignment
import com.lorronia.contactconverter.easytable.structure.Row
import com.lorronia.contactconverter.easytable.structure.Table
import com.lorronia.contactconverter.easytable.structure.cell.CellBaseData
import com.lorronia.contactconverter.easytable.structure.cell.CellText
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont

/**
 * Draws table with its top-left corner at (startX, startY) of page, through contentStream: every
 * cell gets a border and its text in black. A row that would reach below the bottom margin (the
 * page height minus startYOnNewPage) goes on a new page of the same size, starting at
 * startYOnNewPage. draw() closes the last content stream it used, the given one included.
 */
class TableDrawer(
    private val document: PDDocument,
    private val page: PDPage,
    private val startX: Float,
    private val startY: Float,
    private val contentStream: PDPageContentStream,
    private val table: Table,
    private val startYOnNewPage: Float
) {

    private class TextStyle(
        val font: PDFont,
        val fontSize: Float,
        val horizontalAlignment: HorizontalAlignment,
        val verticalAlignment: VerticalAlignment
    )

    fun draw() {
        var stream = contentStream
        try {
            setBlack(stream)
            val bottomMargin = page.mediaBox.height - startYOnNewPage
            var y = startY
            var rowsOnPage = 0
            for (row in table.rows) {
                // A row too tall for an empty page is still drawn there rather than moved on forever.
                if (y - row.height < bottomMargin && rowsOnPage > 0) {
                    stream.close()
                    val box = page.mediaBox
                    val newPage = PDPage(PDRectangle(box.lowerLeftX, box.lowerLeftY, box.width, box.height))
                    document.addPage(newPage)
                    stream = PDPageContentStream(document, newPage)
                    setBlack(stream)
                    y = startYOnNewPage
                    rowsOnPage = 0
                }
                drawRow(stream, row, y)
                y -= row.height
                rowsOnPage++
            }
        } finally {
            stream.close()
        }
    }

    private fun setBlack(stream: PDPageContentStream) {
        stream.setStrokingColor(0f, 0f, 0f)
        stream.setNonStrokingColor(0f, 0f, 0f)
    }

    /** Draws row with its top edge at top; cells beyond the table's columns are left out. */
    private fun drawRow(stream: PDPageContentStream, row: Row, top: Float) {
        var x = startX
        row.cells.forEachIndexed { index, cell ->
            if (index >= table.columnWidths.size) return
            val width = table.columnWidths[index]
            stream.addRect(x, top - row.height, width, row.height)
            stream.stroke()
            if (cell is CellText) {
                drawText(stream, cell, styleOf(cell, row), x, top, width, row.height)
            }
            x += width
        }
    }

    private fun styleOf(cell: CellBaseData, row: Row): TextStyle {
        val cellSettings = cell.settings
        val rowSettings = row.settings
        return TextStyle(
            cellSettings?.font ?: rowSettings?.font ?: table.font,
            (cellSettings?.fontSize ?: rowSettings?.fontSize ?: table.fontSize).toFloat(),
            cellSettings?.horizontalAlignment ?: rowSettings?.horizontalAlignment
            ?: HorizontalAlignment.LEFT,
            cellSettings?.verticalAlignment ?: rowSettings?.verticalAlignment
            ?: VerticalAlignment.MIDDLE
        )
    }

    /** Draws the cell's text on one line, cut with "..." where it is wider than the cell. */
    private fun drawText(
        stream: PDPageContentStream,
        cell: CellText,
        style: TextStyle,
        left: Float,
        top: Float,
        width: Float,
        height: Float
    ) {
        val font = style.font
        val size = style.fontSize
        val line = ellipsize(font, size, printable(font, cell.text).trim(), width - 2 * PADDING)
        if (line.isEmpty()) return
        // The baseline sits above the text's bottom edge by the font's descent.
        val descent = -(font.fontDescriptor?.descent ?: -200f) / 1000f * size
        val bottom = when (style.verticalAlignment) {
            VerticalAlignment.TOP -> top - PADDING - size
            VerticalAlignment.MIDDLE -> top - (height + size) / 2
            VerticalAlignment.BOTTOM -> top - height + PADDING
        }
        val lineWidth = width(font, size, line)
        val x = when (style.horizontalAlignment) {
            HorizontalAlignment.CENTER -> left + (width - lineWidth) / 2
            HorizontalAlignment.RIGHT -> left + width - PADDING - lineWidth
            HorizontalAlignment.LEFT, HorizontalAlignment.JUSTIFY -> left + PADDING
        }
        stream.setFont(font, size)
        stream.beginText()
        stream.newLineAtOffset(x, bottom + descent)
        stream.showText(line)
        stream.endText()
    }

    /** text cut to fit maxWidth, ending in "..." when it was cut. */
    private fun ellipsize(font: PDFont, size: Float, text: String, maxWidth: Float): String {
        if (width(font, size, text) <= maxWidth) return text
        var end = text.length
        while (end > 0 && width(font, size, text.substring(0, end).trimEnd() + ELLIPSIS) > maxWidth) {
            end--
        }
        return if (end == 0) "" else text.substring(0, end).trimEnd() + ELLIPSIS
    }

    private fun width(font: PDFont, size: Float, text: String): Float {
        return font.getStringWidth(text) / 1000f * size
    }

    /** text with each character the font cannot encode replaced by '?', line breaks by spaces. */
    private fun printable(font: PDFont, text: String): String {
        val result = StringBuilder()
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            val char = String(Character.toChars(codePoint))
            result.append(
                when {
                    Character.isWhitespace(codePoint) -> " "
                    canEncode(font, char) -> char
                    else -> "?"
                }
            )
            i += Character.charCount(codePoint)
        }
        return result.toString()
    }

    private fun canEncode(font: PDFont, char: String): Boolean {
        return try {
            font.encode(char)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private companion object {
        const val PADDING = 4f
        const val ELLIPSIS = "..."
    }
}
