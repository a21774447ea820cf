/*
 * Picks one of three screens from the sign-in state and a saved AI mode: with no session the auth
 * screen shows, otherwise a non-negative mode opens the AI screen and -1 shows home.
 */
package com.bravevo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravevo.app.AuthViewModel

/** 根 UI：认证 → 主页 / AI 三屏。 */
@Composable
fun BravevoApp(vm: AuthViewModel = viewModel()) {
    // Saved across configuration changes; HomeScreen sets it through its callback and AiScreen's
    // back callback resets it to -1.
    var aiMode by rememberSaveable { mutableStateOf(-1) } // -1 主页；否则 AI 模式
    Box(Modifier.fillMaxSize().background(Cb.bg), contentAlignment = Alignment.TopStart) {
        when {
            // Checked first, so losing the session shows auth even mid-AI, and the kept mode
            // reopens that AI screen after sign-in.
            vm.session == null -> AuthScreen(vm)
            aiMode >= 0 -> AiScreen(aiMode, { aiMode = -1 })
            else -> HomeScreen(vm) { aiMode = it }
        }
    }
}
