/*
 * Caches one LocalRepository per SdkInstance, opened on that instance's database adapter.
 */
package com.moengage.inbox.core.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.StorageProvider
import com.moengage.inbox.core.internal.repository.local.LocalRepository

/**
 * One repository per SDK instance, over that instance's database.
 */
internal object InboxCoreInstanceProvider {

    private val repositories = mutableMapOf<SdkInstance, LocalRepository>()

    /**
     * Synchronized so concurrent callers for one instance share a single repository; creating it
     * also creates the inbox table.
     */
    @Synchronized
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): LocalRepository =
        repositories.getOrPut(sdkInstance) { LocalRepository(StorageProvider.getDbAdapter(context, sdkInstance)) }
}
