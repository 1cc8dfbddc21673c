// Stand-in for the app's back office (the REST server behind APIInterface), for the tests and the
// start command: one catalogue collection (tags, subcategories, infos, agenda, points or publicity)
// that remembers when each record changed and when each id was deleted, for "updates since date".
package standin.backoffice

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal class RecordCollection {

    private class Entry(val record: JsonObject, var changedAt: Long)

    private val entries = LinkedHashMap<Int, Entry>()
    /** Deleted records by id, each with the time it was deleted. */
    private val deletions = LinkedHashMap<Int, Entry>()

    /** Adds or replaces the record with the same ID; a re-added id is no longer reported as deleted. */
    fun put(record: JsonObject, at: Long) {
        val id = record.get("ID").asInt
        deletions.remove(id)
        entries[id] = Entry(record.deepCopy(), at)
    }

    fun delete(id: Int, at: Long): Boolean {
        val entry = entries.remove(id) ?: return false
        deletions[id] = Entry(entry.record, at)
        return true
    }

    fun get(id: Int): JsonObject? = entries[id]?.record

    fun touch(id: Int, at: Long) {
        entries[id]?.changedAt = at
    }

    fun records(): List<JsonObject> = entries.values.map { it.record }

    /**
     * The records changed at or after since that match, ordered by change time then ID, cut to one
     * page when records is given; all matching ids deleted at or after since; and now as the date.
     */
    fun updatesAndDeletes(since: Long, now: Long, page: Int, records: Int?, matches: (JsonObject) -> Boolean): JsonObject {
        val changed = entries.values
                .filter { it.changedAt >= since && matches(it.record) }
                .sortedWith(compareBy<Entry>({ it.changedAt }, { it.record.get("ID").asInt }))
        val pageEntries = if (records == null) changed else changed.drop(page * records).take(records)

        val updates = JsonArray()
        for (entry in pageEntries) {
            updates.add(entry.record)
        }
        val deletes = JsonArray()
        for ((id, entry) in deletions) {
            if (entry.changedAt >= since && matches(entry.record)) {
                val delete = JsonObject()
                delete.addProperty("DELETED_ID", id)
                deletes.add(delete)
            }
        }

        val result = JsonObject()
        result.addProperty("date", Dates.formatServerDate(now))
        result.add("updates", updates)
        result.add("deletes", deletes)
        return result
    }
}
