/*
 * The signed-in user with the access and refresh tokens parsed from auth responses.
 */
package com.vallaria.messenger.desktop

data class AuthSession(
    val user: YoyoUser,
    val accessToken: String,
    val refreshToken: String
)
