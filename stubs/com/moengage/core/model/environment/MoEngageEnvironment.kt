// Stand-in for the MoEngage SDK (not served by any registry): the environment an instance talks to.
package com.moengage.core.model.environment

enum class MoEngageEnvironment { DEFAULT }
