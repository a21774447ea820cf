/*
 * Covers sign-in, sign-up, password reset, session refresh and sign-out through the real screens
 * against the mock server. The tests check both the banner text and the exact requests sent.
 * Several tests type emails with stray spaces to show the input is trimmed before sending. The
 * last three tests cover validation, error mapping and password rules: no request leaves before
 * local checks pass, each server status reaches the banner as a fixed message, and each rule is
 * tested on its own.
 */
package com.bravevo.app

import androidx.compose.ui.test.assertIsNotEnabled
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AppTestBase() {

    @Test fun startShowsSignInWithoutSessionAndHomeWithOne() {
        launch()
        waitFor("欢迎回来")
        // The first activity is closed so that signedIn() can launch a second one with a stored
        // session.
        scenario.close()
        signedIn("me@b.co")
        waitFor("你好，me@b.co")
        waitFor("me@b.co")
    }

    @Test fun codeButtonSendsFromCodeLoginAndResetPanesThenCountsDown() {
        launch()
        click("邮箱 + 验证码")
        type("邮箱", "a@b.co ")
        reply(200, "{}")
        click("获取验证码")
        waitFor("验证码已发到 a@b.co", substring = true)
        val otp = taken()
        assertEquals("/auth/v1/otp", otp.path)
        val otpBody = JSONObject(otp.body.readUtf8())
        // The code pane sends create_user true, so requesting a code also allows a new account.
        assertEquals(true, otpBody.getBoolean("create_user"))
        assertEquals("a@b.co", otpBody.getString("email"))
        waitFor("60s 后重发").assertIsNotEnabled()
        // Advancing the main looper by 1 s moves the counter from 60 to 59. The 60 s idle after it
        // runs the cooldown out, so the reset pane's button can be pressed again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor("59s 后重发")
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        click("忘记密码？")
        type("邮箱", "a@b.co")
        reply(200, "{}")
        click("获取验证码")
        waitFor("60s 后重发")
        // The same button in the reset pane posts to the recover endpoint instead of the otp
        // endpoint.
        assertEquals("/auth/v1/recover", taken().path)
    }

    @Test fun signInWithPassword() {
        launch()
        type("邮箱", " a@b.co")
        type("密码", "Secret1!")
        tokens("a@b.co")
        click("登录")
        waitFor("你好，a@b.co")
        val req = taken()
        assertEquals("/auth/v1/token?grant_type=password", req.path)
        val body = JSONObject(req.body.readUtf8())
        assertEquals("Secret1!", body.getString("password"))
        assertEquals("a@b.co", body.getString("email"))
        // A successful sign-in stores the session, and the stored access token is the one from the
        // reply.
        assertEquals("at", stored()!!.accessToken)
    }

    @Test fun signInWithCode() {
        launch()
        click("邮箱 + 验证码")
        type("邮箱", "a@b.co ")
        type("邮箱验证码", "123456")
        tokens("a@b.co")
        click("验证码登录")
        waitFor("你好，a@b.co")
        val body = JSONObject(taken().body.readUtf8())
        assertEquals("123456", body.getString("token"))
        assertEquals("a@b.co", body.getString("email"))
        assertEquals("email", body.getString("type"))
    }

    @Test fun registerVerifiesThenSetsPasswordAndUsername() {
        launch()
        click("注册")
        type("邮箱", "n@b.co ")
        type("邮箱验证码", "654321")
        type("用户名", "小明")
        type("密码", "Secret1!")
        type("确认密码", "Secret1!")
        // Two replies are queued in order: the verify reply, then the user reply the PUT receives.
        tokens("n@b.co", access = "new-at")
        reply(200, """{"id":"u1","email":"n@b.co","user_metadata":{"username":"小明"}}""")
        click("注册并登录")
        waitFor("你好，小明")
        val verify = taken()
        assertEquals("/auth/v1/verify", verify.path)
        // The exact string fixes the key order and shows the email is trimmed before sending.
        assertEquals("""{"email":"n@b.co","token":"654321","type":"email"}""", verify.body.readUtf8())
        val put = taken()
        assertEquals("PUT", put.method)
        // The PUT uses the access token from the verify reply, not a stored one, because nobody is
        // signed in yet.
        assertEquals("Bearer new-at", put.getHeader("Authorization"))
        val body = JSONObject(put.body.readUtf8())
        assertEquals("Secret1!", body.getString("password"))
        assertEquals("小明", body.getJSONObject("data").getString("username"))
    }

    @Test fun resetPasswordSignsIn() {
        launch()
        click("忘记密码？")
        type("邮箱", "a@b.co ")
        type("邮箱验证码", "111222")
        type("新密码", "Newpass1!")
        type("确认新密码", "Newpass1!")
        tokens("a@b.co", access = "rec-at")
        reply(200, """{"id":"u1","email":"a@b.co","user_metadata":{}}""")
        click("重设密码并登录")
        waitFor("你好，a@b.co")
        assertEquals("""{"email":"a@b.co","token":"111222","type":"recovery"}""", taken().body.readUtf8())
        val put = taken()
        assertEquals("Bearer rec-at", put.getHeader("Authorization"))
        assertEquals("Newpass1!", JSONObject(put.body.readUtf8()).getString("password"))
    }

    @Test fun sessionNearExpiryIsRefreshedAndClearedWhenRefused() {
        // The refresh reply is queued before launch, because the refresh request goes out at
        // start-up when the session is 30 s from expiry.
        tokens("a@b.co", access = "fresh-at")
        signedIn(expiresIn = 30_000)
        rule.waitUntil(5000) { stored()?.accessToken == "fresh-at" }
        val req = taken()
        assertEquals("/auth/v1/token?grant_type=refresh_token", req.path)
        assertEquals("old-rt", JSONObject(req.body.readUtf8()).getString("refresh_token"))
        waitFor("你好，a@b.co")
        scenario.close()

        // A 400 refusal clears the stored session and sends the app to the sign-in screen instead
        // of home.
        reply(400, """{"error":"invalid_grant","error_description":"Invalid Refresh Token"}""")
        signedIn(expiresIn = 30_000)
        waitFor("欢迎回来")
        assertNull(stored())
    }

    @Test fun logOutReturnsToSignIn() {
        signedIn()
        click("退出登录")
        waitFor("欢迎回来")
        assertNull(stored())
    }

    @Test fun checksBeforeAnyRequest() {
        launch()
        click("注册")
        // Each step fills in one more field, so only the next check fails. The username " a "
        // fails the 2–20 rule, which shows it is trimmed to one character before it is counted.
        val banner = listOf(
            "请先填写正确的邮箱地址" to { click("获取验证码") },
            "请填写正确的邮箱地址" to { click("注册并登录") },
            "验证码是 6 位数字，请检查邮箱" to { type("邮箱", "a@b.co"); type("邮箱验证码", "12"); click("注册并登录") },
            "用户名 2–20 个字" to { type("邮箱验证码", "123456"); type("用户名", " a "); click("注册并登录") },
            "密码至少 8 位" to { type("用户名", "ab"); click("注册并登录") },
            "两次输入的密码不一致" to { type("密码", "Secret1!"); type("确认密码", "Secret2!"); click("注册并登录") },
        )
        banner.forEach { (msg, act) -> act(); waitFor(msg) }
        // A zero request count proves every banner above came from local checks, with no network
        // call.
        assertEquals(0, server.requestCount)
    }

    @Test fun serverErrorsReachTheBannerInChinese() {
        launch()
        type("邮箱", "a@b.co")
        type("密码", "x")
        // Each pair queues one reply and then presses sign-in. A known message maps to fixed text,
        // a plain message field is shown as it is, and a non-JSON body falls back to the HTTP
        // status.
        listOf(
            429 to """{"msg":"Invalid login credentials"}""" to "请求太频繁，请稍后再试",
            400 to """{"error_description":"Invalid login credentials"}""" to "邮箱或密码不正确",
            403 to """{"msg":"Token has expired or is invalid"}""" to "验证码不正确或已过期",
            422 to """{"message":"服务器自己的话"}""" to "服务器自己的话",
            502 to "<html>bad gateway</html>" to "请求失败 HTTP 502",
        ).forEach { (res, msg) ->
            reply(res.first, res.second)
            click("登录")
            waitFor(msg)
        }
    }

    @Test fun passwordRules() {
        // Each sample lacks exactly one class of character. The message names the first missing
        // class, checked in this order: lowercase, uppercase, digit, symbol.
        assertEquals("密码需包含小写字母", Pwd.issue("ABCDEFG1!"))
        assertEquals("密码需包含大写字母", Pwd.issue("abcdefg1!"))
        assertEquals("密码需包含数字", Pwd.issue("Abcdefgh!"))
        assertEquals("密码需包含符号（如 ! @ # ?）", Pwd.issue("Abcdefg12"))
        // A space satisfies the symbol rule: the only non-alphanumeric character in this password
        // is a space, and it passes.
        assertTrue(Pwd.ok("Abcdef1 x"))
    }
}
