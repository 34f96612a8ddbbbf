/*
 * Holds one call-history entry and converts lists of entries to and from a JSON array string.
 */
package com.ixviria.messenger

import java.time.Instant
import org.json.JSONArray

data class CallRecord(val id: String, val peerId: String, val name: String, val outgoing: Boolean, val missed: Boolean, val time: Instant) {
    companion object {
        fun encode(records: List<CallRecord>): String =
            JSONArray(records.map { json("id" to it.id, "peer" to it.peerId, "name" to it.name, "outgoing" to it.outgoing, "missed" to it.missed, "time" to it.time.toString()) }).toString()

        // Keeps at most 100 entries and skips those without a parsable time.
        fun decode(raw: String?): List<CallRecord> =
            raw?.let {
                // The cap is applied before filtering, so skipped items still use up slots; a
                // missing id, peer or name throws, while missing flags read as false.
                JSONArray(it).objects().take(100).mapNotNull { item -> item.string("time")?.let { stamp -> date(stamp) }?.let { time -> CallRecord(item.getString("id"), item.getString("peer"), item.getString("name"), item.optBoolean("outgoing"), item.optBoolean("missed"), time) } }
            }.orEmpty()
    }
}
