// Stand-in for Microsoft Clarity (not served by any registry): the project an app reports to.
package com.microsoft.clarity

data class ClarityConfig(val projectId: String)
