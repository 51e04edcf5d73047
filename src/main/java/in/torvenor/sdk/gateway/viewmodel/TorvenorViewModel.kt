package `in`.torvenor.sdk.gateway.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped settings that the host app gives the KYC screens.
 */
class TorvenorViewModel : ViewModel() {
    var config = TorvenorConfig()
}

data class TorvenorConfig(var theme: TorvenorTheme? = null)

/**
 * primaryColor is a color resource id, primaryColorHex a "#RRGGBB" string.
 */
data class TorvenorTheme(var primaryColor: Int? = null, var primaryColorHex: String? = null)
