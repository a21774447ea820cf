/*
 * Builds a chat-completions request from a chat history, posts it through AuthApi.call to the
 * ai-chat function, and returns the reply text. Every ChatMsg in the list becomes one message, in
 * the same order. The caller therefore decides how much history the model sees.
 */
package com.bravevo.app

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * AiApi · 免费模型 agnes-2.5-flash，经 Supabase Edge Function ai-chat 转发（chat-completions 格式）。
 * 走 AuthApi.call：同样的 apikey / Bearer 头，non-2xx 抛带中文的 AuthException。
 */
object AiApi {
    const val MODEL = "agnes-2.5-flash"

    /** 把对话发给模型，返回 choices[0].message.content。 */
    suspend fun ask(history: List<ChatMsg>): String {
        val body = buildJsonObject {
            put("model", MODEL)
            putJsonArray("messages") {
                history.forEach { m ->
                    addJsonObject {
                        // Only the fromUser flag picks the role, so any message not typed by the
                        // user is sent as an assistant turn.
                        put("role", if (m.fromUser) "user" else "assistant")
                        val img = m.imageBase64
                        // A message without a picture keeps content as a plain string. A message
                        // with a picture turns content into a two-part array, text first and image
                        // second. The photo test reads the image at index 1.
                        if (img.isNullOrBlank()) put("content", m.text)
                        else putJsonArray("content") {
                            addJsonObject { put("type", "text"); put("text", m.text) }
                            addJsonObject {
                                put("type", "image_url")
                                // The data URL always says JPEG, which matches ImageUtil, because
                                // ImageUtil re-encodes every picture as JPEG.
                                putJsonObject("image_url") { put("url", "data:image/jpeg;base64,$img") }
                            }
                        }
                    }
                }
            }
        }
        val res = AuthApi.json.parseToJsonElement(AuthApi.call("/functions/v1/ai-chat", body.toString()))
        // Non-2xx replies have already thrown inside AuthApi.call. A 2xx reply that lacks
        // choices[0].message.content throws here rather than returning an empty answer.
        return res.jsonObject["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
    }
}
