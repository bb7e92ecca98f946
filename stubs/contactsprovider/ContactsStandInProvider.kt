// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// lacks: a small in-memory SQLite provider answering the queries, deletes and batch inserts the app
// makes. Registered by tests and the start runner with Robolectric.setupContentProvider, never in
// the app's manifest.
package contactsprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.ContactsContract

/**
 * One contact per raw contact: a contact's _id and lookup key are its raw contact's id. Its
 * display_name is the data1 of its name row; phone rows hold the number in data1.
 */
class ContactsStandInProvider : ContentProvider() {

    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        // The null name makes an in-memory database, so contacts last only as long as this
        // provider object, unlike the phone's stored contacts.
        helper = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = SCHEMA.forEach(db::execSQL)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val builder = SQLiteQueryBuilder()
        val ownArgs = mutableListOf<String>()
        when (MATCHER.match(uri)) {
            CONTACTS -> builder.tables = "view_contacts"
            CONTACT_PHOTO -> {
                builder.tables = "view_data"
                builder.appendWhere("contact_id = ? AND mimetype = ?")
                ownArgs += uri.pathSegments[1]
                ownArgs += ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
            }
            DATA -> builder.tables = "view_data"
            PHONES -> builder.tables = "view_phones"
            PHONE_LOOKUP -> {
                builder.tables = "view_phone_lookup"
                builder.appendWhere("normalized_number = ?")
                ownArgs += normalizeNumber(uri.lastPathSegment.orEmpty())
            }
            else -> return null
        }
        val args = (ownArgs + selectionArgs.orEmpty()).toTypedArray()
        val db = helper.readableDatabase
        return builder.query(db, projection, selection, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = values ?: ContentValues()
        // Only raw_contacts and data take inserts, and raw contacts are never merged into one
        // contact as Android's provider may do; other URIs give null.
        val result = when (MATCHER.match(uri)) {
            RAW_CONTACTS -> ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI,
                helper.writableDatabase.insertOrThrow("raw_contacts", "account_name", row)
            )
            DATA -> ContentUris.withAppendedId(
                ContactsContract.Data.CONTENT_URI,
                helper.writableDatabase.insertOrThrow("data", null, row)
            )
            else -> return null
        }
        notifyChanged()
        return result
    }

    /** Deletes the data rows that the selection picks. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Only data rows can be deleted; Android's provider also deletes contacts and raw
        // contacts.
        if (MATCHER.match(uri) != DATA) return 0
        val deleted = helper.writableDatabase.delete("data", selection, selectionArgs)
        if (deleted > 0) notifyChanged()
        return deleted
    }

    /** Updates are not made by the app and not supported. */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0

    /**
     * Android's provider returns MIME types for its URIs; this stub gives null.
     */
    override fun getType(uri: Uri): String? = null

    private fun notifyChanged() {
        context?.contentResolver?.notifyChange(ContactsContract.AUTHORITY_URI, null)
    }

    private companion object {
        const val CONTACTS = 1
        const val CONTACT_PHOTO = 2
        const val RAW_CONTACTS = 4
        const val DATA = 5
        const val PHONES = 6
        const val PHONE_LOOKUP = 7

        val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/#/photo", CONTACT_PHOTO)
            addURI(authority, "raw_contacts", RAW_CONTACTS)
            addURI(authority, "data", DATA)
            addURI(authority, "data/phones", PHONES)
            addURI(authority, "phone_lookup/*", PHONE_LOOKUP)
        }

        /** Characters left out when numbers are compared for a phone lookup. */
        const val NUMBER_SEPARATORS = " -()."

        /**
         * Only these separators are dropped before an exact match, so a number with a country code
         * won't match one without it, unlike Android's looser phone lookup.
         */
        fun normalizeNumber(number: String) = number.filterNot { it in NUMBER_SEPARATORS }

        /** The same as normalizeNumber, in SQL, for [column]. */
        fun normalizeNumberSql(column: String) =
            NUMBER_SEPARATORS.fold(column) { sql, c -> "REPLACE($sql, '$c', '')" }

        const val NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        const val PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE

        val DATA_COLUMNS = (1..15).joinToString(", ") { "d.data$it" }

        val SCHEMA = listOf(
            """CREATE TABLE raw_contacts (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                account_name TEXT,
                account_type TEXT)""",
            """CREATE TABLE data (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                raw_contact_id INTEGER NOT NULL,
                mimetype TEXT NOT NULL,
                ${(1..14).joinToString(", ") { "data$it TEXT" }},
                data15 BLOB)""",
            """CREATE VIEW view_data AS SELECT
                d._id AS _id,
                d.raw_contact_id AS raw_contact_id,
                d.raw_contact_id AS contact_id,
                CAST(d.raw_contact_id AS TEXT) AS lookup,
                (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id
                    AND n.mimetype = '$NAME' ORDER BY n._id LIMIT 1) AS display_name,
                d.mimetype AS mimetype,
                $DATA_COLUMNS,
                r.account_name AS account_name,
                r.account_type AS account_type
                FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id""",
            "CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '$PHONE'",
            """CREATE VIEW view_phone_lookup AS SELECT
                contact_id AS _id,
                data1 AS number,
                data2 AS type,
                display_name,
                lookup,
                ${normalizeNumberSql("data1")} AS normalized_number
                FROM view_phones""",
            """CREATE VIEW view_contacts AS SELECT
                r._id AS _id,
                (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id
                    AND n.mimetype = '$NAME' ORDER BY n._id LIMIT 1) AS display_name,
                EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id
                    AND p.mimetype = '$PHONE') AS has_phone_number,
                CAST(r._id AS TEXT) AS lookup
                FROM raw_contacts r""",
        )
    }
}
