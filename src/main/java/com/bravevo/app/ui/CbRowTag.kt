package com.bravevo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 列表行右侧的小标签文字。 */
internal fun cbRowTag(
    tag: String,
    tagColor: Color,
): @Composable () -> Unit = {
    Text(
        tag,
        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = tagColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
