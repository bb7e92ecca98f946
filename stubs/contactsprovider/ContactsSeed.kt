// Stand-in helpers for filling the contacts stand-in (ContactsStandInProvider) in tests and the
// start runner: each contact goes in through the resolver, as an app would add it.
package contactsprovider

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.io.File

/** Account type given to contacts added with an account. */
private const val ACCOUNT_TYPE = "contactsprovider.account"

/**
 * Adds a contact named [name] with the mobile number [number] under [account] (null: no account)
 * and returns its id.
 */
fun addContact(resolver: ContentResolver, name: String, number: String, account: String?): Long {
    val rawContact = ContentValues().apply {
        put(RawContacts.ACCOUNT_NAME, account)
        put(RawContacts.ACCOUNT_TYPE, account?.let { ACCOUNT_TYPE })
    }
    val id = ContentUris.parseId(checkNotNull(resolver.insert(RawContacts.CONTENT_URI, rawContact)))
    resolver.insert(Data.CONTENT_URI, ContentValues().apply {
        put(Data.RAW_CONTACT_ID, id)
        put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        put(StructuredName.DISPLAY_NAME, name)
    })
    resolver.insert(Data.CONTENT_URI, ContentValues().apply {
        put(Data.RAW_CONTACT_ID, id)
        put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        put(Phone.NUMBER, number)
        put(Phone.TYPE, Phone.TYPE_MOBILE)
    })
    return id
}

/**
 * Adds one contact per row `name,number,account` of [file] and returns how many were added. A
 * header row `name,number,account` and blank lines are skipped; an empty account means none;
 * fields may be double-quoted ("" inside quotes is one quote).
 */
fun loadCsv(resolver: ContentResolver, file: File): Int {
    var added = 0
    file.readLines().forEachIndexed { index, line ->
        if (line.isBlank()) return@forEachIndexed
        val fields = parseCsvLine(line)
        val header = fields.map { it.trim().lowercase() } == listOf("name", "number", "account")
        if (index == 0 && header) return@forEachIndexed
        require(fields.size in 2..3) { "${file.name}:${index + 1}: expected name,number,account" }
        addContact(resolver, fields[0], fields[1], fields.getOrNull(2)?.ifEmpty { null })
        added++
    }
    return added
}

private fun parseCsvLine(line: String): List<String> {
    val fields = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
            c == '"' -> quoted = !quoted
            !quoted && c == ',' -> { fields += field.toString(); field.clear() }
            else -> field.append(c)
        }
        i++
    }
    fields += field.toString()
    return fields
}
