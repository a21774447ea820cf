/*
 * Builds the scrollable home screen from an AuthViewModel, showing the user's greeting and email,
 * a language picker, feature entries, a logout button and an optional status banner. The view
 * model supplies the name, session email and message, and receives the logout action. The two AI
 * entries report a mode number to the caller through onOpenAi. The chosen language is held in
 * local saveable state, and the shown code uses it only to highlight one chip.
 */
package com.bravevo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravevo.app.AuthViewModel
import com.bravevo.app.MsgKind

/** 首页：问候 + 学习语言 + 功能入口 + 退出。 */
@Composable
fun HomeScreen(vm: AuthViewModel, onOpenAi: (mode: Int) -> Unit) {
    // Holds an index into langs and starts at 0, which is the first entry (Python);
    // rememberSaveable keeps it across configuration changes.
    var lang by rememberSaveable { mutableStateOf(0) }
    // The list order sets the meaning of the saved index, so reordering entries changes which
    // language a restored index selects.
    val langs = listOf("Python" to Cb.py, "C" to Cb.c, "C++" to Cb.cpp)

    // The inset paddings come before verticalScroll, so they stay fixed around the scroll area;
    // the 20/22 dp padding comes after it and scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 22.dp)
    ) {
        CbBrand("你的编程训练场")
        Spacer(Modifier.height(22.dp))
        CbCard {
            Text("你好，${vm.displayName}", color = Cb.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            // When there is no session or no email, orEmpty shows an empty line instead of the
            // text "null".
            Text(vm.session?.email.orEmpty(), color = Cb.muted, fontSize = 12.5.sp)
            Spacer(Modifier.height(14.dp)); CbDivider(); Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(7.dp), color = Cb.okSoft) {
                    Text(" 后端已连接 ", color = Cb.ok, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
                // Inside a Row this empty Spacer becomes an 8 dp horizontal gap because of its
                // start padding.
                Spacer(Modifier.padding(start = 8.dp))
                Text("注册 / 登录 / 找回密码全部可用", color = Cb.muted, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(18.dp))
        Text("学习语言", color = Cb.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Each chip compares its own index with lang, and a tap writes that index back, which
            // recomposes every chip. For example, tapping "C" sets lang to 1, so only that chip
            // gets its color at 12% fill and 45% border alpha.
            langs.forEachIndexed { i, (name, c) ->
                val on = i == lang
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(11.dp)).clickable { lang = i },
                    shape = RoundedCornerShape(11.dp),
                    color = if (on) c.copy(alpha = 0.12f) else Cb.card,
                    border = BorderStroke(1.dp, if (on) c.copy(alpha = .45f) else Cb.line),
                ) {
                    Text(name, Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
                        color = if (on) c else Cb.muted, fontSize = 13.5.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("功能", color = Cb.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The argument is the AI mode to open: 0 is text questions and 1 is photo questions.
            CbRow("AI 答疑 · 文字提问", "直接把问题打给它，或用键盘上方的语音转文字", "可用", Cb.ok) { onOpenAi(0) }
            CbRow("AI 答疑 · 拍照答疑", "把题目拍下来发给它，自动读题并给出思路与答案", "可用", Cb.ok) { onOpenAi(1) }
            // These two rows pass no action lambda, unlike the AI rows above, and are labelled
            // with the muted color.
            CbRow("练习闯关", "按知识点出题、判分、讲解，进度随账号同步", "待接入", Cb.muted)
            CbRow("AI 精讲", "知识点逐层拆解，配示例代码与常见坑", "待接入", Cb.muted)
        }

        Spacer(Modifier.height(22.dp))
        Surface(
            modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(13.dp)).clickable { vm.logout() },
            shape = RoundedCornerShape(13.dp), color = Color.Transparent,
            border = BorderStroke(1.dp, Cb.line),
        ) { Box(contentAlignment = Alignment.Center) { Text("退出登录", color = Cb.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) } }

        Spacer(Modifier.height(14.dp))
        // The banner is composed only when messageKind is not NONE; otherwise just the surrounding
        // spacers remain.
        if (vm.messageKind != MsgKind.NONE) CbBanner(vm.message, vm.messageKind)
        Spacer(Modifier.height(10.dp)); CbHint("bravevo v1.0 · 账号体系与 AI 答疑（文字 / 拍照）已接入，模型只用免费档 agnes-2.5-flash"); Spacer(Modifier.height(16.dp))
    }
}
