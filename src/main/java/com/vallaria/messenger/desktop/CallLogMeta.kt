/*
 * Call log details with defaults; isVideo matches callType "video" ignoring case.
 */
package com.vallaria.messenger.desktop

data class CallLogMeta(
    val callType: String = "voice",
    val outcome: String = "missed",
    val durationSec: Int = 0,
    val byUserId: Int? = null
) {
    val isVideo: Boolean get() = callType.equals("video", ignoreCase = true)
}
