/*
 * Holds the chat state shown by Compose and sends recent turns to AiApi.ask in a coroutine. send
 * appends the user message, clears the draft and the pending image, then calls ask. retry calls
 * ask again on the unchanged list. busy blocks overlapping requests and is cleared in finally.
 */
package com.bravevo.app

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * AI 聊天 ViewModel：维护消息列表、待发图片、网络状态；
 * 把最近几条对话作为上下文拼进请求，让 AI 理解前文。
 */
class AiViewModel : ViewModel() {

    /** 待发送图片的 Base64 数据，发送完即清空 */
    private var pendingBase64: String? = null

    var items by mutableStateOf(listOf<ChatMsg>())
        private set

    var draft by mutableStateOf("")

    var busy by mutableStateOf(false)
        private set

    var error by mutableStateOf("")
        private set

    /** 待发送图片的预览，发送完即清空 */
    var pendingImage by mutableStateOf<Bitmap?>(null)
        private set

    fun attachImage(bitmap: Bitmap, base64: String) {
        pendingImage = bitmap
        pendingBase64 = base64
        error = ""
    }

    fun clearImage() {
        pendingImage = null
        pendingBase64 = null
    }

    fun send() {
        if (busy) return
        val text = draft.trim()
        val img = pendingBase64
        // Blank text with no image sends nothing; an image with blank text is still sent, with
        // empty text.
        if (text.isEmpty() && img == null) return

        // 把用户消息先放入显示
        items = items + ChatMsg(fromUser = true, text = text, imageBase64 = img)
        draft = ""
        clearImage()
        ask()
    }

    /** 上次请求失败后，按当前对话原样再问一次。 */
    fun retry() {
        if (busy) return
        ask()
    }

    private fun ask() {
        error = ""
        busy = true

        viewModelScope.launch {
            try {
                // Only the last six messages go out: with ten items, the first four are dropped.
                val reply = AiApi.ask(items.takeLast(6))
                items = items + ChatMsg(fromUser = false, text = reply)
            } catch (e: Exception) {
                // On failure no reply is appended, so retry re-asks with the same history.
                error = e.message ?: "网络异常，请稍后重试"
            } finally {
                busy = false
            }
        }
    }
}
