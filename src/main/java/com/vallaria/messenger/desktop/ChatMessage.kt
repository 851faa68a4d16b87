/*
 * Holds one chat message, and its computed flags classify it by the type string compared ignoring
 * case, accepting several spellings for call logs and voice.
 */
package com.vallaria.messenger.desktop

data class ChatMessage(
    val id: Int,
    val fromId: Int,
    val toId: Int = 0,
    val body: String,
    val type: String = "text",
    val fromName: String? = null,
    val createdAt: String? = null,
    val roomId: Int? = null,
    val clientMessageId: String? = null
) {
    val isCallLog: Boolean get() =
        type.equals("call_log", true) || type.equals("call", true) || type.equals("callLog", true)
    val isImage: Boolean get() = type.equals("image", true)
    /**
     * Any message whose body looks like sticker JSON counts as a sticker, so this flag can hold
     * alongside another type flag.
     */
    val isSticker: Boolean get() =
        type.equals("sticker", true) || MessageFormatting.looksLikeStickerJson(body)
    val isFile: Boolean get() = type.equals("file", true)
    val isVoice: Boolean get() = type.equals("voice", true) || type.equals("audio", true)
    val isAlbum: Boolean get() = type.equals("album", true)
    val isLocation: Boolean get() = type.equals("location", true)
}
