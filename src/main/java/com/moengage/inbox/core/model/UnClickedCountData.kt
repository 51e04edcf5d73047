package com.moengage.inbox.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * Data class representing the unclicked count data for the module.
 *
 * @property count This variable represents the number of unclicked messages.
 *
 */
class UnClickedCountData internal constructor(accountMeta: AccountMeta, val count: Long) :
    BaseData(accountMeta) {

    /**
     * Includes the account meta, so a logged result shows which account the count belongs to.
     */
    override fun toString(): String {
        return "UnClickedCountData(accountMeta=${accountMeta}, count=${count})"
    }
}
