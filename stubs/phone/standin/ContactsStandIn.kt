// Stand-in for the phone's Contacts provider (authority com.android.contacts), which Robolectric
// lacks: the phone rows, with the columns the app reads, of the contacts put on the phone.
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils

class ContactsStandIn : ContentProvider() {
    class Row(val id: Long, val contactId: Long, val name: String, val number: String, val type: Int, val label: String?, val primary: Boolean) {
        fun value(column: String): Any? = when (column) {
            Phone._ID -> id
            Phone.CONTACT_ID -> contactId
            Phone.DISPLAY_NAME -> name
            Phone.NUMBER -> number
            Phone.NORMALIZED_NUMBER -> PhoneNumberUtils.formatNumberToE164(number, "US")
            Phone.TYPE -> type
            Phone.LABEL -> label
            Phone.IS_SUPER_PRIMARY -> if (primary) 1 else 0
            else -> null
        }
    }

    companion object {
        val rows: MutableList<Row> = ArrayList()
        private val TYPES = mapOf("home" to Phone.TYPE_HOME, "mobile" to Phone.TYPE_MOBILE, "work" to Phone.TYPE_WORK)

        /** A number of NAME's; a second one of the same name belongs to the same person. */
        fun add(name: String, number: String, type: String = "mobile", primary: Boolean = false): Row {
            val contactId = rows.firstOrNull { it.name == name }?.contactId ?: (rows.maxOfOrNull { it.contactId } ?: 0) + 1
            val kind = TYPES[type.lowercase()] ?: Phone.TYPE_CUSTOM
            val row = Row(rows.size + 1L, contactId, name, number, kind, if (kind == Phone.TYPE_CUSTOM) type else null, primary)
            rows.add(row)
            return row
        }

        fun uri(row: Row): Uri = Uri.withAppendedPath(Phone.CONTENT_URI, row.id.toString())
    }

    override fun onCreate() = true

    /**
     * The selection, args and sortOrder are ignored: every row, or the one whose id ends the URI,
     * comes back sorted by name. The Contacts provider filters and sorts as asked.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        val id = uri.lastPathSegment?.toLongOrNull()
        // The contact book's order is by name.
        val found = rows.filter { id == null || it.id == id }.sortedBy { it.name.lowercase() }
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.value(it) }) } }
    }

    override fun getType(uri: Uri): String = Phone.CONTENT_ITEM_TYPE
    /**
     * Writes are dropped here (null or 0), unlike the Contacts provider, which stores them.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
