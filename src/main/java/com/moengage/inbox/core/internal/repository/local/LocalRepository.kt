/*
 * Holds the inbox table's schema and the repository that works on that table through a DbAdapter.
 */
package com.moengage.inbox.core.internal.repository.local

import com.moengage.core.internal.storage.database.DbAdapter

internal const val TABLE_NAME_INBOX = "INBOX_MESSAGES"
internal const val COLUMN_ID = "_id"
internal const val COLUMN_CAMPAIGN_ID = "campaign_id"
internal const val COLUMN_MESSAGE_DETAILS = "msg_details"
internal const val COLUMN_IS_CLICKED = "msg_clicked"

/**
 * The inbox table is owned by this module and created in the core's database on first use.
 */
internal fun createInboxTable(dbAdapter: DbAdapter) {
    // IF NOT EXISTS makes this a no-op once the table exists, so both the repository and the
    // migration can call it.
    dbAdapter.execSql(
        "CREATE TABLE IF NOT EXISTS $TABLE_NAME_INBOX ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "$COLUMN_CAMPAIGN_ID TEXT, $COLUMN_MESSAGE_DETAILS TEXT, $COLUMN_IS_CLICKED INTEGER DEFAULT 0)"
    )
}

internal class LocalRepository(private val dbAdapter: DbAdapter) {

    init {
        createInboxTable(dbAdapter)
    }

    /**
     * A null where clause deletes every row.
     */
    fun deleteAllMessages() {
        dbAdapter.delete(TABLE_NAME_INBOX, null, null)
    }
}
