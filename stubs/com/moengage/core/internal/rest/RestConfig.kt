// Stand-in for the MoEngage SDK (not served by any registry): where the MoEngage server is. The real SDK knows
// the host of each data centre; here the address is a setting, the system property moengage.server.url.
package com.moengage.core.internal.rest

object RestConfig {
    val baseUrl: String
        get() = System.getProperty("moengage.server.url")
            ?: throw IllegalStateException("System property moengage.server.url is not set")
}
