/*
 * The closed set of top-level screens: device linking and the messenger.
 */
package com.vallaria.messenger.desktop

sealed class AppScreen {
    data object Linking : AppScreen()
    data object Messenger : AppScreen()
}
