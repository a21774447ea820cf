package com.bravevo.app

/** 一条对话；imageBase64 是附图的 JPEG Base64，无图为 null。 */
data class ChatMsg(val fromUser: Boolean, val text: String, val imageBase64: String? = null)
