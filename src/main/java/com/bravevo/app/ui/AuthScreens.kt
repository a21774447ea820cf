/*
 * Builds the sign-in flow as one scrollable column in which AuthScreen shows either a login pane,
 * a register pane or a password reset pane. Each pane keeps its own saveable input state. All of
 * them read the busy flag, code cooldown and banner message from the one shared AuthViewModel.
 * Every switch of pane or login method calls clearMessage, so a banner raised by one form does not
 * carry over to the next. Inputs are disabled while vm.busy is true. Each submit button hands the
 * typed values to a view model action. The register and reset panes first compare the password
 * with its confirmation and report a mismatch through vm.say instead of calling the action.
 */
package com.bravevo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravevo.app.AuthViewModel
import com.bravevo.app.MsgKind
import com.bravevo.app.Pwd

// ══════════════════════════════════════
//   认证三页：登录 / 注册 / 忘记密码
//   忘记密码 = 验证码 + 新密码
// ══════════════════════════════════════

@Composable
fun AuthScreen(vm: AuthViewModel) {
    var tab by rememberSaveable { mutableStateOf(0) } // 0 登录 1 注册
    // When reset is true it takes priority over tab: the segmented control disappears and
    // ResetPane takes the place of both panes. Tab keeps its value, so going back shows the login
    // pane again.
    var reset by rememberSaveable { mutableStateOf(false) }

    // imePadding together with verticalScroll lets the lower fields and the submit button be
    // scrolled into view above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        CbBrand("学 Python / C / C++，边学边练")
        Spacer(Modifier.height(26.dp))

        if (reset) {
            // onBack also clears the message, so an error from the reset form is not shown on the
            // login pane.
            ResetPane(vm, onBack = { reset = false; vm.clearMessage() })
        } else {
            CbSegmented(listOf("登录", "注册"), tab) { tab = it; vm.clearMessage() }
            Spacer(Modifier.height(16.dp))
            // Each pane is composed only while it is shown. Switching tabs or opening reset
            // removes the old pane from composition, and its rememberSaveable fields start empty
            // when it returns.
            if (tab == 0) LoginPane(vm, onForgot = { reset = true; vm.clearMessage() })
            else RegisterPane(vm)
        }

        Spacer(Modifier.height(28.dp))
        CbHint("登录后学习进度、闯关记录会跟着账号走，换设备也不丢。")
        Spacer(Modifier.height(16.dp))
    }
}

// ── 登录：密码 / 验证码 两种方式 ──
@Composable
private fun LoginPane(vm: AuthViewModel, onForgot: () -> Unit) {
    // All four states live in this pane, so switching between password and code login keeps the
    // email and whatever was typed for the other method.
    var way by rememberSaveable { mutableStateOf(0) } // 0 password 1 otp
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }

    CbCard {
        Text("欢迎回来", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("用邮箱登录，继续你的学习进度", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(16.dp))

        CbSegmented(listOf("邮箱 + 密码", "邮箱 + 验证码"), way) {
            way = it; vm.clearMessage()
        }
        Spacer(Modifier.height(18.dp))

        CbField("邮箱", email, { email = it }, "you@example.com", KeyboardType.Email,
            enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))

        if (way == 0) {
            CbField("密码", password, { password = it }, "输入密码",
                imeAction = ImeAction.Done, isPassword = true, enabled = !vm.busy)
        } else {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    // Non-digits are dropped before the length cap. For example, pasting "12
                    // 34-567" leaves "1234567", which take(6) cuts to "123456".
                    CbField("邮箱验证码", code,
                        { code = it.filter(Char::isDigit).take(6) }, "6 位数字",
                        KeyboardType.NumberPassword, ImeAction.Done, enabled = !vm.busy)
                }
                Spacer(Modifier.padding(start = 8.dp))
                // Sends the email as currently typed with the purpose "otp". The countdown shown
                // on the button comes from vm.cooldown, which all three panes share.
                CbCodeButton(vm.cooldown, enabled = !vm.busy,
                    onClick = { vm.sendCode("otp", email) })
            }
        }

        Spacer(Modifier.height(12.dp))
        // The banner shows whatever the view model last set, whether that came from a request or
        // from a local check such as a password mismatch.
        CbBanner(vm.message, vm.messageKind)
        Spacer(Modifier.height(6.dp))
        // Label and action both follow way. In code mode the typed password is not sent, and in
        // password mode the code is not sent.
        CbButton(if (way == 0) "登录" else "验证码登录", {
            if (way == 0) vm.loginPassword(email, password) else vm.loginCode(email, code)
        }, loading = vm.busy)

        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            CbLink("忘记密码？", onForgot)
        }
    }
}

// ── 注册：邮箱验证码 + 用户名 + 密码 ──
@Composable
private fun RegisterPane(vm: AuthViewModel) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    CbCard {
        Text("创建账号", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("邮箱验证码 + 用户名 + 强密码，三步完成", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(18.dp))

        CbField("邮箱", email, { email = it }, "you@example.com", KeyboardType.Email,
            enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                CbField("邮箱验证码", code,
                    { code = it.filter(Char::isDigit).take(6) }, "6 位数字",
                    KeyboardType.NumberPassword, enabled = !vm.busy)
            }
            Spacer(Modifier.padding(start = 8.dp))
            // The same send-code button as in login, but with the purpose "signup", so the view
            // model can tell which flow the code is for.
            CbCodeButton(vm.cooldown, enabled = !vm.busy,
                onClick = { vm.sendCode("signup", email) })
        }
        Spacer(Modifier.height(14.dp))
        // Input beyond 20 characters is cut off as it is typed.
        CbField("用户名", username, { username = it.take(20) }, "2–20 个字，登录后展示",
            enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))
        CbField("密码", password, { password = it }, Pwd.HINT,
            isPassword = true, enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))
        CbField("确认密码", confirm, { confirm = it }, "再输入一次",
            imeAction = ImeAction.Done, isPassword = true, enabled = !vm.busy)

        Spacer(Modifier.height(10.dp))
        CbHint("密码至少 8 位，含小写、大写、数字、符号")
        Spacer(Modifier.height(10.dp))
        CbBanner(vm.message, vm.messageKind)
        Spacer(Modifier.height(6.dp))
        CbButton("注册并登录", {
            // The confirmation check runs before register, so a mismatched pair never reaches the
            // view model. The pair only has to be equal here, and that includes both fields being
            // empty.
            if (password != confirm) vm.say("两次输入的密码不一致", MsgKind.ERR)
            else vm.register(email, code, username, password)
        }, loading = vm.busy)
    }
}

// ── 忘记密码：验证码 + 新密码 ──
@Composable
private fun ResetPane(vm: AuthViewModel, onBack: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }

    CbCard {
        Text("重置密码", color = Cb.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("验证码会发到你的邮箱，验证通过后设置新密码", color = Cb.muted, fontSize = 12.5.sp)
        Spacer(Modifier.height(18.dp))

        CbField("邮箱", email, { email = it }, "you@example.com", KeyboardType.Email,
            enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                CbField("邮箱验证码", code,
                    { code = it.filter(Char::isDigit).take(6) }, "6 位数字",
                    KeyboardType.NumberPassword, enabled = !vm.busy)
            }
            Spacer(Modifier.padding(start = 8.dp))
            // Uses the purpose "reset"; otherwise it works like the code buttons in the other
            // panes.
            CbCodeButton(vm.cooldown, enabled = !vm.busy,
                onClick = { vm.sendCode("reset", email) })
        }
        Spacer(Modifier.height(14.dp))
        CbField("新密码", password, { password = it }, Pwd.HINT,
            isPassword = true, enabled = !vm.busy)
        Spacer(Modifier.height(14.dp))
        CbField("确认新密码", confirm, { confirm = it }, "再输入一次",
            imeAction = ImeAction.Done, isPassword = true, enabled = !vm.busy)

        Spacer(Modifier.height(10.dp))
        CbHint("新密码至少 8 位，含小写、大写、数字、符号")
        Spacer(Modifier.height(10.dp))
        CbBanner(vm.message, vm.messageKind)
        Spacer(Modifier.height(6.dp))
        CbButton("重设密码并登录", {
            // As in registration, a mismatch stops the request locally. Only the new password is
            // passed to resetPassword, never the confirmation.
            if (password != confirm) vm.say("两次输入的密码不一致", MsgKind.ERR)
            else vm.resetPassword(email, code, password)
        }, loading = vm.busy)

        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Calls back into AuthScreen, which sets reset to false and clears the message.
            CbLink("返回登录", onBack)
        }
    }
}
