/*
 * Robolectric tests of InboxHandlerImpl against real SQLite tables opened through DbAdapter. Rows
 * are written as a campaign id, a JSON details string and a clicked flag, then read back as
 * strings in the same shape, so inserted and read lists compare equal. One test checks that
 * clearData empties the table and that, once the table is gone, it logs the SQLiteException
 * instead of throwing. The other checks that migration moves every row into the encrypted store
 * and leaves the unencrypted one empty.
 */
package com.moengage.inbox.core.internal

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.inbox.InboxHandler
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.StorageProvider
import com.moengage.inbox.core.internal.repository.local.COLUMN_CAMPAIGN_ID
import com.moengage.inbox.core.internal.repository.local.COLUMN_IS_CLICKED
import com.moengage.inbox.core.internal.repository.local.COLUMN_MESSAGE_DETAILS
import com.moengage.inbox.core.internal.repository.local.TABLE_NAME_INBOX
import com.moengage.inbox.core.internal.repository.local.createInboxTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InboxHandlerImplTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * getValue throws if no instance is registered under this id, which fails the test when the
     * class is built.
     */
    private val instance = SdkInstanceManager.getAllInstances().getValue("YOUR_MOENGAGE_APP_ID")
    private val handler: InboxHandler = InboxHandlerImpl()

    /**
     * clicked is kept as a string so the list matches what messages reads back.
     */
    private fun message(id: String, clicked: Int) =
        listOf(id, """{"title":"$id"}""", clicked.toString())

    /**
     * Destructures each three-element list and turns clicked back into an Int for its column.
     */
    private fun insert(db: DbAdapter, vararg messages: List<String>) = messages.forEach { (id, details, clicked) ->
        db.insert(TABLE_NAME_INBOX, contentValuesOf(COLUMN_CAMPAIGN_ID to id, COLUMN_MESSAGE_DETAILS to details, COLUMN_IS_CLICKED to clicked.toInt()))
    }

    /**
     * Reads columns 1 to 3 of each row, which must be in the order insert writes them. moveToNext
     * is called before each read because the cursor starts before the first row.
     */
    private fun messages(db: DbAdapter) = db.query(TABLE_NAME_INBOX, null, null).use { c ->
        List(c.count) { c.moveToNext(); listOf(c.getString(1), c.getString(2), c.getString(3)) }
    }

    @Test
    fun clearDataDeletesAllMessagesAndOnlyLogsStorageFailure() {
        val db = StorageProvider.getDbAdapter(context, instance)
        createInboxTable(db)
        insert(db, message("c1", 0), message("c2", 1), message("c3", 0))
        handler.clearData(context, instance)
        assertEquals(emptyList<List<String>>(), messages(db))

        // Dropping the table makes the next clearData hit a storage error.
        db.execSql("DROP TABLE $TABLE_NAME_INBOX")
        handler.clearData(context, instance)
        // Reaching this line also proves the exception did not escape clearData.
        assertTrue(ShadowLog.getLogs().any { "clearData()" in it.msg && it.throwable is SQLiteException })
    }

    @Test
    fun migrationMovesEveryMessageToEncryptedStore() {
        val unencrypted = DbAdapter(context, "unencrypted")
        val encrypted = DbAdapter(context, "encrypted")
        createInboxTable(unencrypted)
        insert(unencrypted, message("c1", 0), message("c2", 1))

        // The same SDK instance serves as both the unencrypted and the encrypted side.
        handler.onDatabaseMigration(context, instance, instance, unencrypted, encrypted)

        // Rows arrive in insertion order, with clicked values unchanged.
        assertEquals(listOf(message("c1", 0), message("c2", 1)), messages(encrypted))
        assertEquals(emptyList<List<String>>(), messages(unencrypted))
    }
}
