/*
 * Implements the core InboxHandler hooks for the inbox module. Migration goes to a new
 * DatabaseMigrationHandler on each call, clearing data deletes every stored message through the
 * instance's repository, and module info reports a fixed name and version.
 */
package com.moengage.inbox.core.internal

import android.content.Context
import com.moengage.core.internal.inbox.InboxHandler
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.inbox.core.internal.repository.local.DatabaseMigrationHandler

internal class InboxHandlerImpl : InboxHandler {
    private val tag = "InboxCore_3.1.0_InboxHandlerImpl"

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        // A new handler is built for each migration, so no migration state carries over between
        // calls.
        DatabaseMigrationHandler(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        ).migrate()
    }

    override fun clearData(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag clearData() : " }
            InboxCoreInstanceProvider
                .getRepositoryForInstance(context, sdkInstance)
                .deleteAllMessages()
        } catch (th: Throwable) {
            sdkInstance.logger.log(1, th) { "$tag clearData() : " }
        }
    }

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("inbox-core", "3.1.0"))
    }
}
