/*
 * Holds sign-in state for a Compose UI: on creation it loads the stored session and, if it is
 * close to expiry, refreshes it in the background. Each public action checks its input first, then
 * runs AuthApi calls in viewModelScope between begin and end. Token responses go through persist,
 * which writes SessionStore and updates session in that order. Errors reach the user through fail,
 * which sets message and messageKind. After a successful send, cooldown blocks sendCode for
 * COOLDOWN_SECONDS.
 */
package com.bravevo.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 鉴权域 ViewModel：对外暴露 session 与登录/注册等动作，登录成功即持久化 StoredSession。 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    var session by mutableStateOf<StoredSession?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    var messageKind by mutableStateOf(MsgKind.NONE)
        private set
    /** 发码倒计时秒数，0 = 可再发。 */
    var cooldown by mutableStateOf(0)
        private set

    private var cdJob: Job? = null

    init {
        // Must run before restoreIfNeeded, which returns at once when session is null.
        session = store.read()
        // 若本地有即将过期的旧会话则静默续期。
        restoreIfNeeded()
    }

    val loggedIn get() = session != null
    /** 显示用的名字，用户名为空时取邮箱。 */
    val displayName get() = session?.let { it.username.ifBlank { it.email } } ?: ""

    private fun restoreIfNeeded() {
        val s = session ?: return
        if (s.refreshToken.isBlank()) return
        // 距过期不足 60s 才值得静默续期
        if (s.expiresAt - System.currentTimeMillis() > 60_000) return
        viewModelScope.launch {
            try {
                val res = AuthApi.refresh(s.refreshToken)
                // The stored email and username act as fallbacks when the refresh response carries
                // no user.
                persist(res, s.email, s.username)
            } catch (_: Exception) {
                // 续期失败 → 清除旧会话
                store.clear(); session = null
            }
        }
    }

    fun say(text: String, kind: MsgKind) { message = text; messageKind = kind }
    fun clearMessage() { message = ""; messageKind = MsgKind.NONE }

    private fun begin() { busy = true; clearMessage() }
    private fun end() { busy = false }

    private fun fail(e: Throwable) {
        val m = e.message
        // A null or blank exception message is replaced by the generic network text.
        say(if (m.isNullOrBlank()) "网络异常，请稍后重试" else m, MsgKind.ERR)
    }

    private fun persist(res: TokenResponse, fallbackEmail: String, fallbackName: String) {
        val sess = StoredSession(
            accessToken = res.accessToken,
            refreshToken = res.refreshToken ?: "",
            expiresAt = System.currentTimeMillis() + res.expiresIn * 1000L,
            email = res.user?.email ?: fallbackEmail,
            username = res.user?.userMetadata?.username ?: fallbackName,
        )
        store.write(sess)
        session = sess
    }

    private fun startCooldown() {
        // Cancelling the previous loop keeps two coroutines from decrementing the same counter.
        cdJob?.cancel()
        cooldown = COOLDOWN_SECONDS
        cdJob = viewModelScope.launch {
            // Counts 60 down to 0, one step per second; each decrement is a state write the UI
            // observes.
            while (cooldown > 0) { delay(1000); cooldown-- }
        }
    }

    // ── 动作 ───────────────────────────────────────────

    fun sendCode(scope: String, email: String) {
        // While the cooldown runs, the call is ignored and no message is shown.
        if (cooldown > 0) return
        if (!isEmail(email)) { say("请先填写正确的邮箱地址", MsgKind.ERR); return }
        viewModelScope.launch {
            begin(); say("验证码发送中…", MsgKind.NONE)
            try {
                // Only the exact scope "reset" sends a recovery code; any other value sends a
                // normal login/sign-up code.
                if (scope == "reset") AuthApi.sendRecover(email.trim()) else AuthApi.sendCode(email.trim())
                say("验证码已发到 $email，6 位数字，5 分钟内有效", MsgKind.OK)
                // Only a successful send starts the cooldown, so after a failure the user can
                // retry at once.
                startCooldown()
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun register(email: String, code: String, username: String, password: String) {
        if (!checkCommon(email, code)) return
        if (username.trim().length !in 2..20) { say("用户名 2–20 个字", MsgKind.ERR); return }
        // A non-null result from Pwd.issue is shown as the error and stops registration before any
        // network call.
        Pwd.issue(password)?.let { say(it, MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.verifyCode(email.trim(), code)
                // A blank token is turned into an error so updateUser is never called without
                // credentials.
                if (res.accessToken.isBlank()) throw AuthApi.AuthException("验证码不正确或已过期")
                val user = AuthApi.updateUser(res.accessToken, password, username.trim())
                // Attaching the user from updateUser lets persist take the server's email and
                // username.
                val signed = res.copy(user = user)
                persist(signed, email.trim(), username.trim())
                say("注册成功，欢迎 ${username.trim()}", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun loginPassword(email: String, password: String) {
        if (!isEmail(email)) { say("请填写正确的邮箱地址", MsgKind.ERR); return }
        if (password.isEmpty()) { say("请填写密码", MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.signInPassword(email.trim(), password)
                // An empty fallback name is fine because displayName shows the email when the
                // username is blank.
                persist(res, email.trim(), "")
                say("已登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun loginCode(email: String, code: String) {
        if (!checkCommon(email, code)) return
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.verifyCode(email.trim(), code)
                persist(res, email.trim(), "")
                say("已登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String) {
        if (!checkCommon(email, code)) return
        Pwd.issue(newPassword)?.let { say(it, MsgKind.ERR); return }
        viewModelScope.launch {
            begin()
            try {
                val res = AuthApi.verifyRecovery(email.trim(), code)
                if (res.accessToken.isBlank()) throw AuthApi.AuthException("验证码不正确或已过期")
                AuthApi.updateUser(res.accessToken, newPassword, null)
                // Persists the tokens from verifyRecovery; the result of updateUser is not used.
                persist(res, email.trim(), "")
                say("密码已重设，已为你登录", MsgKind.OK)
            } catch (e: Throwable) { fail(e) } finally { end() }
        }
    }

    /**
     * Clears the stored copy and the in-memory session together, so a new ViewModel won't reload
     * it.
     */
    fun logout() { store.clear(); session = null; clearMessage() }

    /** 邮箱 + 验证码的公共校验。 */
    private fun checkCommon(email: String, code: String): Boolean {
        if (!isEmail(email)) { say("请填写正确的邮箱地址", MsgKind.ERR); return false }
        // "123456" passes; "12345" and "12a456" fail. Leading and trailing spaces are trimmed
        // before the check.
        if (!code.trim().matches(Regex("^\\d{6}$"))) { say("验证码是 6 位数字，请检查邮箱", MsgKind.ERR); return false }
        return true
    }

    fun isEmail(v: String) = v.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))

    companion object { const val COOLDOWN_SECONDS = 60 }
}
