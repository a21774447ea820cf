/*
 * Renders a multi-turn AI question screen whose draft text, pending image, message list, busy flag
 * and error all live in AiViewModel; this UI only reads that state and calls attachImage,
 * clearImage, send and retry. Photos take a fixed path: shootNow creates a cache file, remembers
 * it in shotFile, launches the camera, and the result callback decodes that file through ImageUtil
 * and attaches it. Gallery picks go through the same attachImage call. Assistant replies are drawn
 * by AiRichText, which uses splitFence to separate ``` code blocks from plain text.
 */
package com.bravevo.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravevo.app.AiViewModel
import com.bravevo.app.ChatMsg
import com.bravevo.app.ImageUtil
import java.io.File

/**
 * AI 答疑：多轮对话。
 * mode: 0=文字提问  1=拍照答疑(进入即自动拍照)
 * 模型固定免费 agnes-2.5-flash，支持文字 + 图片识别。
 */
@Composable
fun AiScreen(mode: Int, onBack: () -> Unit, vm: AiViewModel = viewModel()) {
    val context = LocalContext.current
    // File is Serializable, so rememberSaveable can keep the capture target across activity
    // recreation while the camera app is in front; the auto-shoot check also reads it.
    var shotFile by rememberSaveable { mutableStateOf<File?>(null) }
    val listState = rememberLazyListState()

    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val f = shotFile
        // Attaches only when the camera reports success and a target file is known; a cancelled
        // capture leaves any existing pending image untouched, and a null from ImageUtil.fromFile
        // attaches nothing.
        if (ok && f != null) {
            ImageUtil.fromFile(f)?.let { (bmp, b64) -> vm.attachImage(bmp, b64) }
        }
    }
    // GetContent delivers a null uri when the picker is dismissed, and that case is ignored.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) ImageUtil.fromUri(context, uri)?.let { (bmp, b64) -> vm.attachImage(bmp, b64) }
    }

    // Each call uses a fresh timestamped name under cacheDir/shots, so a retake never overwrites
    // the file of an earlier shot.
    fun shootNow() {
        val dir = File(context.cacheDir, "shots").apply { mkdirs() }
        val f = File(dir, "q_${System.currentTimeMillis()}.jpg")
        // Must be set before launch, because the result callback reads shotFile to find which file
        // to decode.
        shotFile = f
        // getUriForFile throws unless a FileProvider with this authority is configured to cover
        // the cache shots directory.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        takePhoto.launch(uri)
    }

    // 拍照模式首次进入自动拍摄
    LaunchedEffect(mode) {
        // Auto-shoots only for photo mode with no shot started, no pending image and no messages,
        // so coming back to a conversation or a recreated activity does not reopen the camera.
        // Runs on first composition and whenever mode changes.
        if (mode == 1 && shotFile == null && vm.pendingImage == null && vm.items.isEmpty()) shootNow()
    }

    // 新消息/加载状态变化 → 滚到底
    LaunchedEffect(vm.items.size, vm.busy, vm.error) {
        // Counts the message rows plus one trailing status row (thinking or error). With 3
        // messages while busy, n is 4 and the list scrolls to index 3.
        val n = vm.items.size + (if (vm.busy || vm.error.isNotBlank()) 1 else 0)
        // The n > 0 guard avoids scrolling to index -1 on an empty list; any failure from the
        // scroll is swallowed by runCatching.
        if (n > 0) runCatching { listState.animateScrollToItem(n - 1) }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "‹ 返回", Modifier.clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onBack).padding(horizontal = 10.dp, vertical = 7.dp),
                color = Cb.muted, fontSize = 14.sp
            )
            // Two equal-weight spacers split the free width evenly, placing the title between the
            // back button and the badge.
            Spacer(Modifier.weight(1f))
            Text("AI 答疑", fontSize = 16.sp,
                color = Cb.ink, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Surface(shape = RoundedCornerShape(7.dp), color = Cb.okSoft) {
                Text("免费模型", modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), fontSize = 10.5.sp, color = Cb.ok)
            }
        }
        CbDivider()

        // 消息列表
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The hint shows only before the first message; once a send sets busy, the thinking
            // row replaces it.
            if (vm.items.isEmpty() && !vm.busy) {
                item {
                    AiEmptyHint(mode)
                }
            }
            // Rows are keyed by position and read vm.items[i] at composition time, so appended
            // messages simply add indices.
            items(vm.items.size) { i -> AiBubble(vm.items[i]) }
            if (vm.busy) {
                item { AiThinking() }
            }
            // The error row stays last, after any thinking row, matching the extra index counted
            // by the scroll effect.
            if (vm.error.isNotBlank()) {
                item {
                    Column {
                        Text("请求失败：${vm.error}", color = Cb.err, fontSize = 12.5.sp)
                        // Retry is offered only when at least one user message exists to resend.
                        if (vm.items.any { it.fromUser }) {
                            Spacer(Modifier.height(8.dp))
                            CbButton("重试上一条", onClick = { vm.retry() }, modifier = Modifier.fillMaxWidth(.55f))
                        }
                    }
                }
            }
        }

        // 输入区
        Surface(color = Cb.card) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
                // 待发送图片预览
                vm.pendingImage?.let { bmp ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            bmp.asImageBitmap(), contentDescription = "待发送题图",
                            modifier = Modifier.height(70.dp).clip(RoundedCornerShape(10.dp))
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("题图已附上，发送后 AI 会先读题再解答", color = Cb.muted, fontSize = 12.sp,
                            modifier = Modifier.weight(1f), lineHeight = 16.sp)
                        // Removing the preview clears the pending image in the view model but does
                        // not delete the captured file.
                        Text("移除", Modifier.clip(RoundedCornerShape(8.dp)).clickable { vm.clearImage() }
                            .padding(6.dp), color = Cb.err, fontSize = 12.5.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // 图片按钮行
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Retaking from this chip replaces shotFile, so only the latest capture is
                    // decoded when the camera returns.
                    CbChip("拍照", Cb.brand) { shootNow() }
                    CbChip("相册", Cb.muted) { pickImage.launch("image/*") }
                    Spacer(Modifier.weight(1f))
                    Text("只走免费模型 agnes-2.5-flash", fontSize = 11.sp, color = Cb.muted,
                        modifier = Modifier.align(Alignment.CenterVertically))
                }
                Spacer(Modifier.height(10.dp))
                // The text lives in vm.draft, so the view model owns the draft and send() reads it
                // from there.
                OutlinedTextField(
                    value = vm.draft, onValueChange = { vm.draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("继续追问…", color = Cb.muted, fontSize = 14.sp) },
                    maxLines = 5,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Cb.card, unfocusedContainerColor = Cb.card,
                        focusedBorderColor = Cb.brand, unfocusedBorderColor = Cb.line,
                        cursorColor = Cb.brand
                    ), textStyle = TextStyle(color = Cb.ink, fontSize = 15.sp)
                )
                Spacer(Modifier.height(10.dp))
                // Sending needs either non-blank text or a pending image, so an image-only
                // question is allowed; it is blocked while a request is in flight.
                CbButton("发送", onClick = { vm.send() },
                    enabled = !vm.busy && (vm.draft.isNotBlank() || vm.pendingImage != null),
                    loading = vm.busy)
            }
        }
    }
}

/**
 * Tints both fill and border from one color, at 10% and 30% alpha, so callers pass only the
 * accent.
 */
@Composable
private fun CbChip(text: String, color: Color, onClick: () -> Unit) {
    Surface(
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = color.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.3f))
    ) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = color, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the usage tips in both modes, but adds the sample question only for mode 0.
 */
@Composable
private fun AiEmptyHint(mode: Int) {
    Surface(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = Cb.card, border = BorderStroke(1.dp, Cb.line)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("怎么用", color = Cb.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "· 文字提问：把题目、报错信息或你写的代码直接打进来。\n" +
                "· 拍照答疑：点「拍照」把题目拍清楚，AI 先读题再给思路和答案。\n" +
                "· 照片拍正、光线足、题目完整，识别会准很多。",
                color = Cb.muted, fontSize = 12.5.sp, lineHeight = 19.sp
            )
            if (mode == 0) {
                Spacer(Modifier.height(10.dp))
                Text("例：Python 里 list 和 tuple 有什么区别？", color = Cb.brand, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Placeholder row shown as the last list item while vm.busy is true.
 */
@Composable
private fun AiThinking() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(
            shape = RoundedCornerShape(14.dp), color = Cb.card,
            border = BorderStroke(1.dp, Cb.line)
        ) {
            Text(
                "AI 正在思考…", Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = Cb.muted, fontSize = 13.sp
            )
        }
    }
}

/**
 * User messages are right-aligned at 88% width with no border and rendered as raw text; AI
 * messages span the full width and go through AiRichText for code blocks. An attached image is
 * shown only as a text marker, never redrawn.
 */
@Composable
private fun AiBubble(m: ChatMsg) {
    val mine = m.fromUser
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(if (mine) 0.88f else 1f),
            shape = RoundedCornerShape(14.dp),
            color = if (mine) Cb.brandSoft else Cb.card,
            border = if (mine) null else BorderStroke(1.dp, Cb.line)
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                Text(
                    if (mine) "我" else "AI",
                    color = if (mine) Cb.brand else Cb.muted,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                // Blank text is skipped, so an image-only message shows just the label and the
                // image marker.
                if (m.text.isNotBlank()) {
                    if (mine) {
                        Text(m.text, color = Cb.ink, fontSize = 14.sp, lineHeight = 21.sp)
                    } else {
                        AiRichText(m.text)
                    }
                }
                // A null or blank base64 string counts as no image.
                m.imageBase64?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(6.dp))
                    Text("（含题图）", color = Cb.muted, fontSize = 11.5.sp)
                }
            }
        }
    }
}

/** 答案渲染：识别 ``` 代码块，其余按纯文本；代码块单独等宽+底色+复制按钮。 */
@Composable
private fun AiRichText(text: String) {
    val clipboard = LocalClipboardManager.current
    // Keyed on text, so the split is recomputed only when the message content changes.
    val parts = remember(text) { splitFence(text) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null second element means plain text, which is trimmed and dropped if blank; otherwise
        // it is a code block.
        parts.forEach { (plain, code) ->
            if (code == null) {
                if (plain.isNotBlank()) Text(plain.trim(), color = Cb.ink, fontSize = 14.sp, lineHeight = 21.sp)
            } else {
                // Code blocks use fixed dark colors that do not follow the Cb palette.
                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFF0F1620)) {
                    Column(Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("code", color = Color(0xFF8B98A5), fontSize = 10.5.sp)
                            Spacer(Modifier.weight(1f))
                            Text("复制",
                                Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                                    // Copies only the code body, without the fence markers or
                                    // language tag.
                                    clipboard.setText(AnnotatedString(code))
                                }.padding(horizontal = 6.dp, vertical = 3.dp),
                                color = Color(0xFF9DB2C8), fontSize = 11.sp)
                        }
                        Text(code, Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp),
                            color = Color(0xFFE6EDF3), fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp)
                    }
                }
            }
        }
    }
}

/** 把带 ``` 的字符串切成 (纯文本, 代码或null) 序列。 */
private fun splitFence(src: String): List<Pair<String, String?>> {
    // Walks the text fence by fence. For "Hi\n```py\nx=1\n```\nBye", the opening fence is found at
    // 3 and "Hi\n" becomes plain. The body before the next ``` becomes code "x=1". The loop then
    // finds no fence, and "\nBye" is added as plain, giving three parts.
    val out = mutableListOf<Pair<String, String?>>()
    // Matches an opening marker plus an optional language tag made of letters, digits, +, # or -,
    // and an optional newline. The closing marker is found by a plain indexOf instead.
    val fence = Regex("```[a-zA-Z0-9+#-]*\\n?")
    // CRLF is turned into LF first, so the optional \n in the fence and the trimEnd('\n') also
    // cover Windows line endings.
    var rest = src.replace("\r\n", "\n")
    while (true) {
        val start = fence.find(rest) ?: break
        val plain = rest.substring(0, start.range.first)
        // Blank text between fences is dropped instead of producing empty parts.
        if (plain.isNotBlank()) out += plain to null
        val afterOpen = rest.substring(start.range.last + 1)
        val endIdx = afterOpen.indexOf("```")
        // With no closing marker, everything after the opening marker is kept as plain text and
        // the marker itself is dropped; rest is emptied so the tail check adds nothing more.
        if (endIdx < 0) { out += afterOpen to null; rest = ""; break }
        // Code parts carry an empty plain string, and trailing newlines before the closing marker
        // are trimmed.
        out += "" to afterOpen.substring(0, endIdx).trimEnd('\n')
        // Skips the three closing backticks; a newline after them stays at the start of the next
        // plain part.
        rest = afterOpen.substring(endIdx + 3)
    }
    if (rest.isNotBlank()) out += rest to null
    // Blank input still yields one element, the original string as plain text, which AiRichText
    // then skips as blank.
    if (out.isEmpty()) out += src to null
    return out
}
