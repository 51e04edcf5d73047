// Stand-in for the MoEngage SDK (not served by any registry): what the core calls on the inbox module.
package com.moengage.core.internal.inbox

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

interface InboxHandler {
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )

    fun clearData(context: Context, sdkInstance: SdkInstance)

    fun getModuleInfo(): List<ModuleInfo>
}
