package com.lanvino.common.analytics

/** Business-intelligence events; at most one is open at a time. */
class BIAnalytics private constructor() {
    @Volatile
    var openEvent: String? = null

    fun closeBIEvent() {
        openEvent = null
    }

    companion object {
        private val instance = BIAnalytics()

        @JvmStatic
        fun get() = instance
    }
}
