/*
 * Holds the top-level screen as Compose state. It starts on Messenger when SessionStore has a
 * session and on Linking otherwise, and only goMessenger and goLinking change it.
 */
package com.vallaria.messenger.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppNav {
    var screen: AppScreen by mutableStateOf(
        if (SessionStore.hasSession()) AppScreen.Messenger else AppScreen.Linking
    )
        private set

    fun goMessenger() {
        screen = AppScreen.Messenger
    }

    fun goLinking() {
        screen = AppScreen.Linking
    }
}
