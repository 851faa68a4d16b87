/*
 * Holds a signed-in user's identity along with optional status and avatar fields.
 */
package com.vallaria.messenger.desktop

data class YoyoUser(
    val id: Int,
    val yahooId: String,
    val displayName: String,
    val status: String? = null,
    val statusMessage: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
)
