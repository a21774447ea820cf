/*
 * Compose building blocks that get all data and callbacks from their caller. The only state they
 * hold is the password field's show/hide flag. Clickable pieces clip to their rounded shape before
 * adding clickable, so the press ripple follows the corners. Each one computes a single "on" flag
 * that drives both whether it responds and whether it looks dimmed. Callers own the values:
 * CbField only shows what it is given and reports edits, CbCodeButton only displays a cooldown
 * counted elsewhere, and CbBanner draws nothing for a blank message.
 */
package com.bravevo.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravevo.app.MsgKind
import com.bravevo.app.R

// Bravevo 的界面组件：都用 Cb 调色板与圆角形状。

/** 品牌抬头：应用名 + 一行副标题。 */
@Composable
fun CbBrand(subtitle: String) {
    // Two stacked lines: the app name from resources, then the caller's subtitle 4dp below.
    Column {
        Text(stringResource(R.string.app_name), color = Cb.brand, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = Cb.muted, fontSize = 13.sp)
    }
}

/**
 * Full-width rounded panel with a 1dp border. The caller's content goes into a Column padded 18dp
 * on every side.
 */
@Composable
fun CbCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = Cb.card, border = BorderStroke(1.dp, Cb.line),
    ) { Column(Modifier.padding(18.dp), content = content) }
}

/**
 * Plain divider coloured with Cb.line, matching the border colour of cards and rows.
 */
@Composable
fun CbDivider() = HorizontalDivider(color = Cb.line)

/** 主按钮；loading 时显示“请稍候…”且不可点。 */
@Composable
fun CbButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Loading blocks clicks even when enabled is true, so a second tap cannot fire onClick while a
    // request is running.
    val on = enabled && !loading
    // clip comes before clickable so the ripple stays inside the 13dp corners. A disabled or
    // loading button keeps its shape and only drops to 45% alpha.
    Surface(
        modifier.height(48.dp).clip(RoundedCornerShape(13.dp)).clickable(enabled = on, onClick = onClick),
        shape = RoundedCornerShape(13.dp), color = if (on) Cb.brand else Cb.brand.copy(alpha = 0.45f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(if (loading) "请稍候…" else text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 带标签的输入框；isPassword 时尾部有显示 / 隐藏切换。 */
@Composable
fun CbField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    enabled: Boolean = true,
) {
    // The flag is remembered per field and starts false, so a password field always opens masked.
    val visible = remember { mutableStateOf(false) }
    // The label is part of this field's text semantics, which lets the tests find the field by its
    // label. singleLine stops Enter from adding new lines.
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = Cb.muted, fontSize = 14.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        visualTransformation = if (isPassword && !visible.value) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) {
            { IconButton(onClick = { visible.value = !visible.value }) { cbFieldVisibilityIcon(visible)() } }
        } else null,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Cb.card, unfocusedContainerColor = Cb.card,
            focusedBorderColor = Cb.brand, unfocusedBorderColor = Cb.line,
            focusedLabelColor = Cb.brand, unfocusedLabelColor = Cb.muted, cursorColor = Cb.brand,
        ),
        textStyle = TextStyle(color = Cb.ink, fontSize = 15.sp),
    )
}

/** 发码按钮：cooldown > 0 时显示倒计时且不可点。 */
@Composable
fun CbCodeButton(cooldown: Int, enabled: Boolean, onClick: () -> Unit) {
    // Any cooldown of zero or below counts as ready. For example, cooldown 60 disables the button
    // and shows the countdown, and cooldown 0 re-enables it if enabled is true.
    val on = enabled && cooldown <= 0
    Surface(
        Modifier.height(56.dp).clip(RoundedCornerShape(12.dp)).clickable(enabled = on, onClick = onClick),
        shape = RoundedCornerShape(12.dp), color = if (on) Cb.brandSoft else Cb.bg,
        border = BorderStroke(1.dp, if (on) Cb.brand.copy(alpha = 0.4f) else Cb.line),
    ) {
        Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            // The countdown text depends only on cooldown, so it still shows while enabled is
            // false.
            Text(if (cooldown > 0) "${cooldown}s 后重发" else "获取验证码",
                color = if (on) Cb.brand else Cb.muted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 分段切换：选中项白底黑字。 */
@Composable
fun CbSegmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The outer Surface in Cb.line acts as the track. Its 3dp inner padding shows around the
    // selected pill.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Cb.line) {
        Row(Modifier.padding(3.dp)) {
            // Every option gets weight 1f, so with three options each takes a third of the width.
            // A selected index outside the list highlights nothing.
            options.forEachIndexed { i, name ->
                val on = i == selected
                // Tapping the already selected option still calls onSelect with that index.
                Surface(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable { onSelect(i) },
                    shape = RoundedCornerShape(10.dp), color = if (on) Cb.card else Color.Transparent,
                ) {
                    Text(name, Modifier.padding(vertical = 9.dp), color = if (on) Cb.ink else Cb.muted,
                        fontSize = 13.5.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/** 提示横幅：空消息不显示，颜色随 MsgKind。 */
@Composable
fun CbBanner(message: String, kind: MsgKind) {
    // isBlank also skips messages made only of spaces. When it returns, no space is taken at all.
    if (message.isBlank()) return
    // The when covers every MsgKind, so adding a kind forces a choice of colours here.
    val (bg, fg) = when (kind) {
        MsgKind.OK -> Cb.okSoft to Cb.ok
        MsgKind.ERR -> Cb.errSoft to Cb.err
        MsgKind.NONE -> Cb.brandSoft to Cb.brand
    }
    Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(10.dp), color = bg) {
        Text(message, Modifier.padding(horizontal = 12.dp, vertical = 9.dp), color = fg, fontSize = 13.sp)
    }
}

@Composable
fun CbHint(text: String) = Text(text, color = Cb.muted, fontSize = 11.5.sp, lineHeight = 17.sp)

/**
 * padding comes after clickable, so the 8dp margin around the text also responds to taps.
 */
@Composable
fun CbLink(text: String, onClick: () -> Unit) {
    Text(text, Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(8.dp),
        color = Cb.brand, fontSize = 13.sp)
}

/** 功能入口行：标题、说明、右侧标签；无 onClick 时不可点。 */
@Composable
fun CbRow(title: String, subtitle: String, tag: String, tagColor: Color, onClick: (() -> Unit)? = null) {
    // Without onClick the row gets no clickable modifier, so it shows no ripple and ignores taps.
    Surface(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(14.dp), color = Cb.card, border = BorderStroke(1.dp, Cb.line),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take the remaining width and wrap, which keeps the
            // tag at its natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(title, color = Cb.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = Cb.muted, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(10.dp))
            // The tag background is tagColor at 12% alpha, so one colour argument styles both the
            // pill and its text.
            Surface(shape = RoundedCornerShape(7.dp), color = tagColor.copy(alpha = 0.12f), content = cbRowTag(tag, tagColor))
        }
    }
}
