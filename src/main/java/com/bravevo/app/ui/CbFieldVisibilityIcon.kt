/*
 * Returns a composable lambda for a password field's trailing icon that reads the shared flag when
 * it runs, so icon and label follow its current value.
 */
package com.bravevo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 密码输入框尾部的显示 / 隐藏图标。 */
internal fun cbFieldVisibilityIcon(
    visible: MutableState<Boolean>,
): @Composable () -> Unit = {
    Icon(
        if (visible.value) {
            // While the text is shown, the icon offers hiding it.
            Icons.Filled.VisibilityOff
        } else {
            Icons.Filled.Visibility
        },
        contentDescription = if (visible.value) "隐藏密码" else "显示密码",
        tint = Cb.muted,
    )
}
