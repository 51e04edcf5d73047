package com.moengage.inbox.core.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Moves every inbox message from the unencrypted database to the encrypted one. The rows leave
 * the unencrypted database only after all of them were written to the encrypted one.
 */
internal class DatabaseMigrationHandler(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {
    private val tag = "InboxCore_3.1.0_DatabaseMigrationHandler"

    fun migrate() {
        encryptedSdkInstance.logger.log { "$tag migrate() : " }
        createInboxTable(unencryptedDbAdapter)
        createInboxTable(encryptedDbAdapter)
        unencryptedDbAdapter.query(TABLE_NAME_INBOX, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, values)
                // The encrypted database numbers its rows itself.
                values.remove(COLUMN_ID)
                encryptedDbAdapter.insert(TABLE_NAME_INBOX, values)
            }
        }
        unencryptedDbAdapter.delete(TABLE_NAME_INBOX, null, null)
    }
}
