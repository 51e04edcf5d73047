// Stand-in for the MoEngage SDK (not served by any registry): thrown when the account or the SDK is disabled,
// so no request may reach the server.
package com.moengage.core.internal.exception

class NetworkRequestDisabledException(message: String = "Account or SDK disabled") : Exception(message)
