// Stand-in for the MoEngage SDK (not served by any registry): public models.
package com.moengage.core.model

enum class SdkState { ENABLED, DISABLED }

class AccountMeta(val appId: String) {
    override fun toString() = "AccountMeta(appId=$appId)"
}

open class BaseData(val accountMeta: AccountMeta)
