/*
 * Wraps an email-based auth REST service behind suspend functions. Each public operation builds a
 * small serializable body, encodes it with the shared json instance, and passes the string to
 * call. call runs the request on the IO dispatcher and returns the raw response text.
 * Session-producing operations decode that text as TokenResponse, updateUser decodes it as
 * AuthUser, and sendCode and sendRecover discard it. Every non-2xx response surfaces as
 * AuthException, with a message built by translate from the error body via inlineMsg.
 */
package com.bravevo.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * AuthApi · 直接用 OkHttp+kotlinx.serialization 调 Supabase GoTrue REST。
 *
 * 端点：
 *   POST /auth/v1/otp                               {email, create_user:true} 发邮箱验证码
 *   POST /auth/v1/recover                           {email} 发重置密码邮件
 *   POST /auth/v1/verify                            {email, token, type:"email"|"recovery"} 校验验证码得 session
 *   POST /auth/v1/token?grant_type=password         {email, password} 密码登录
 *   POST /auth/v1/token?grant_type=refresh_token    {refresh_token}
 *   PUT  /auth/v1/user                              更新当前用户
 *
 * 所有调用 suspend + Dispatchers.IO，non-2xx 抛 AuthException(msg) 含可读中文。
 */
object AuthApi {
    // ========== 写死 ==========
    const val SUPABASE_URL = "https://auth-project.example"
    const val SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    /** The system property bravevo.supabase.url, when set, points the app at another server. */
    private fun baseUrl(): String = System.getProperty("bravevo.supabase.url") ?: SUPABASE_URL

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    /**
     * ignoreUnknownKeys lets responses carry fields the model classes lack, and
     * explicitNulls=false drops null properties when encoding. coerceInputValues replaces an
     * invalid value, such as null for a non-null field, with that field's default.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }
    // connect 20s、read/write 30s 超时上限，连接失败时重试。
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    class AuthException(msg: String) : Exception(msg)

    /** 请求 {SUPABASE_URL}{path} 通用。body 是已序列化的 JSON 字符串；返回响应 body。
     *  bearer 传 access_token 就用它认证，否则用 anon key（未登录状态下用）。 */
    internal suspend fun call(path: String, body: String, method: String = "POST", bearer: String? = null): String = withContext(Dispatchers.IO) {
        // baseUrl is read on every request, so changing the system property affects the next call.
        // path may already carry a query string, such as the token grant type.
        val url = "${baseUrl()}$path"
        // Without a bearer, the same key is sent both as apikey and as the Authorization token.
        val auth = bearer ?: SUPABASE_KEY
        val req = Request.Builder().url(url)
            .header("apikey", SUPABASE_KEY)
            .header("Authorization", "Bearer $auth")
            .header("Content-Type", "application/json")
            .header("X-Client-Info", "bravevo-android/1.0")
            .method(method, body.toRequestBody(JSON_MEDIA))
            .build()
        // execute blocks the thread, which is why the whole call runs on Dispatchers.IO. use
        // closes the response on both the success and the throw path.
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The body is read before the status check so the error text is available for
            // translation. On success the raw text is returned, even when it is empty.
            if (!r.isSuccessful) throw AuthException(translate(text, r.code))
            text
        }
    }

    // 从错误体里依次取 msg / error_description / message / error 字段，取第一个非空的。
    private fun inlineMsg(text: String): String = runCatching {
        // A body that is not JSON, or is a JSON array, makes this null and yields an empty string.
        // For example, {"msg":"","error":"invalid_grant"} skips the blank msg and returns
        // invalid_grant.
        val el = json.parseToJsonElement(text) as? JsonObject
        el?.let { obj ->
            listOf("msg", "error_description", "message", "error")
                .firstNotNullOfOrNull { k -> (obj[k] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } }
        }
    }.getOrNull().orEmpty()

    /**
     * 翻译 Supabase 英文错误 → 中文，用关键词匹配。
     * 未识别 case fallback 原始 msg，再用 HTTP 状态兜底。
     */
    private fun translate(text: String, status: Int): String {
        // Branches are checked in order and the first match wins. Status 429 wins whatever the
        // body says, and an unmatched blank body with status 500 falls back to the HTTP-status
        // message.
        val m = inlineMsg(text)
        // Lowercasing makes every keyword match case-insensitive.
        val lm = m.lowercase()
        return when {
            // 频率 / 限流
            status == 429 || lm.contains("rate limit") || lm.contains("over_email_send_rate_limit") ||
                lm.contains("for security purposes") -> "请求太频繁，请稍后再试"
            // 密码登录
            lm.contains("invalid login credentials") -> "邮箱或密码不正确"
            lm.contains("email not confirmed") -> "邮箱还没验证，请先完成邮箱验证"
            // 注册
            lm.contains("user already registered") -> "这个邮箱已经注册过了，请直接登录或重置密码"
            // The minimum length in this message is fixed text, not read from the server's reply.
            lm.contains("password should be at least") -> "密码太短，请至少 6 位"
            // 邮箱格式
            lm.contains("unable to validate email") || lm.contains("invalid format") -> "邮箱格式不正确"
            // OTP / Token 校验
            lm.contains("token has expired") || lm.contains("otp_expired") ||
                (lm.contains("invalid") && lm.contains("token")) -> "验证码不正确或已过期"
            else -> m.ifBlank { "请求失败 HTTP $status" }
        }
    }

    // ========== 发 OTP 验证码 ==========
    /** 发邮箱验证码，create_user=true。 */
    suspend fun sendCode(email: String) {
        // The response text is ignored; success only means call did not throw.
        val body = json.encodeToString(OtpBody.serializer(), OtpBody(email = email, createUser = true))
        call("/auth/v1/otp", body)
    }

    /** 发重置密码邮件。 */
    suspend fun sendRecover(email: String) {
        val body = json.encodeToString(EmailBody.serializer(), EmailBody(email = email))
        call("/auth/v1/recover", body)
    }

    // ========== 验证码校验 ==========
    /** 校验邮箱验证码（type=email），返回 session。 */
    suspend fun verifyCode(email: String, token: String): TokenResponse {
        // Same endpoint as verifyRecovery, differing only in type. A code sent by sendCode must be
        // checked here, and one from sendRecover in verifyRecovery.
        val body = json.encodeToString(VerifyBody.serializer(), VerifyBody(email, token, "email"))
        return json.decodeFromString(TokenResponse.serializer(), call("/auth/v1/verify", body))
    }

    /** 校验 recovery 验证码，返回 session。 */
    suspend fun verifyRecovery(email: String, token: String): TokenResponse {
        val body = json.encodeToString(VerifyBody.serializer(), VerifyBody(email, token, "recovery"))
        return json.decodeFromString(TokenResponse.serializer(), call("/auth/v1/verify", body))
    }

    // ========== 密码登录 / 刷新 ==========
    suspend fun signInPassword(email: String, password: String): TokenResponse {
        // No bearer is passed, so this request authenticates with the key alone.
        val body = json.encodeToString(PasswordBody.serializer(), PasswordBody(email, password))
        return json.decodeFromString(TokenResponse.serializer(), call("/auth/v1/token?grant_type=password", body))
    }

    /**
     * 更新当前登录用户：设密码 + 可选 username meta（REST /auth/v1/user PUT）。
     * bearer 传 access_token，返回更新后的 AuthUser。
     */
    suspend fun updateUser(accessToken: String, password: String, username: String? = null): AuthUser {
        // A null username leaves data null, so explicitNulls=false omits the data key from the
        // body entirely.
        val patch = UserPatch(
            password = password,
            data = username?.let { UserMetadata(username = it) },
        )
        val body = json.encodeToString(UserPatch.serializer(), patch)
        return json.decodeFromString(AuthUser.serializer(), call("/auth/v1/user", body, method = "PUT", bearer = accessToken))
    }

    /**
     * Uses the key as Authorization; the session is identified only by the refresh token in the
     * body.
     */
    suspend fun refresh(refreshToken: String): TokenResponse {
        val body = json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken))
        return json.decodeFromString(TokenResponse.serializer(), call("/auth/v1/token?grant_type=refresh_token", body))
    }
}
