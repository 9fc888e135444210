package expo.modules.safetyinvite

import android.content.Context
import android.provider.ContactsContract

/**
 * Bulk read of the OS contact book's phone rows.
 *
 * One person can carry N phone rows; rows are grouped per contact so each
 * person comes back once, with the primary (or first seen) number and a count
 * of their distinct numbers.
 */
internal object ContactBook {

    data class Row(
        val id: String,
        /** The OS display name, or the first raw number if the contact has none. */
        val displayName: String,
        val phone: String,
        /** Phone-type label ("mobile", "home", …). */
        val subtitle: String?,
        /** How many distinct numbers the person carries. */
        val numberCount: Int,
    )

    /**
     * Columns are looked up by name below, and any that comes back missing (index -1) is read as
     * null, 0 or false instead of failing the read.
     */
    private val PROJECTION = arrayOf(
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
    )

    /** Reads up to [limit] people, one row each, in contact-book sort order. */
    fun read(context: Context, limit: Int): List<Row> {
        val resolver = context.contentResolver
        val out = ArrayList<Row>()
        /**
         * A null cursor yields an empty list rather than an error.
         */
        val cursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            PROJECTION,
            null,
            null,
            ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC",
        ) ?: return out

        // Insertion-ordered so the bounded read keeps the contact-book ordering.
        val byPerson = LinkedHashMap<String, MutableRow>()

        cursor.use {
            val idIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val phoneKeyIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
            val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val e164Idx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
            val primaryIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)
            val typeIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
            val labelIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)

            // moveToNext runs before the size check, so reading stops once [limit] people are
            // held. Later rows of those people are then not read, and a limit of zero or less
            // returns an empty list.
            while (it.moveToNext() && byPerson.size < limit) {
                val numberRaw = if (numberIdx < 0) null else it.getString(numberIdx)
                // Blank numbers are skipped entirely: they neither create a person nor add to a
                // count.
                if (numberRaw.isNullOrBlank()) continue
                val name = if (nameIdx < 0) null else it.getString(nameIdx)
                val label = if (labelIdx < 0) null else it.getString(labelIdx)
                val type = if (typeIdx < 0) 0 else it.getInt(typeIdx)
                val e164 = if (e164Idx < 0) null else it.getString(e164Idx)
                val isPrimary = primaryIdx >= 0 && it.getInt(primaryIdx) != 0
                // Without a CONTACT_ID, fall back to the row id, then the number,
                // so the row is kept even though it can't be aggregated.
                val personId = (if (idIdx < 0) null else it.getString(idIdx))
                    ?: (if (phoneKeyIdx < 0) null else it.getString(phoneKeyIdx))
                    ?: numberRaw
                // The normalized number is both the shown phone and the dedupe key. Two rows of
                // one person whose numbers normalize alike count once; rows without a normalized
                // form fall back to raw text, which only matches exactly.
                val phone = if (e164.isNullOrBlank()) numberRaw else e164

                val existing = byPerson[personId]
                if (existing == null) {
                    byPerson[personId] = MutableRow(
                        id = personId,
                        displayName = if (name.isNullOrBlank()) numberRaw else name,
                        named = !name.isNullOrBlank(),
                        phone = phone,
                        subtitle = typeLabel(context, type, label),
                        lines = linkedSetOf(phone),
                        hasPrimary = isPrimary,
                    )
                } else {
                    existing.lines.add(phone)
                    // Prefer the OS-flagged primary line; else keep the first seen.
                    if (isPrimary && !existing.hasPrimary) {
                        existing.phone = phone
                        existing.subtitle = typeLabel(context, type, label)
                        // Set once, so a later primary-flagged row never replaces the first one.
                        existing.hasPrimary = true
                    }
                    // Adopt a name if the first row of this person had none.
                    if (!existing.named && !name.isNullOrBlank()) {
                        existing.displayName = name
                        existing.named = true
                    }
                }
            }
        }

        /**
         * Copied into immutable rows in insertion order, so output follows the first row seen for
         * each person.
         */
        for (row in byPerson.values) {
            out.add(
                Row(
                    id = row.id,
                    displayName = row.displayName,
                    phone = row.phone,
                    subtitle = row.subtitle,
                    numberCount = row.lines.size,
                ),
            )
        }
        return out
    }

    /**
     * Per-person accumulator while the cursor is read. [lines] holds each distinct phone string,
     * and [hasPrimary] tells whether [phone] came from a primary-flagged row. [named] tells whether
     * [displayName] is the OS name rather than the raw-number fallback.
     */
    private class MutableRow(
        val id: String,
        var displayName: String,
        var named: Boolean,
        var phone: String,
        var subtitle: String?,
        val lines: LinkedHashSet<String>,
        var hasPrimary: Boolean,
    )

    /**
     * Any failure building the label leaves the subtitle null instead of aborting the whole read.
     */
    private fun typeLabel(context: Context, type: Int, label: String?): String? = try {
        ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, type, label)
            ?.toString()
    } catch (e: Exception) {
        null
    }
}
