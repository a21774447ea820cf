/*
 * Hosts the whole Compose UI: onCreate sets BravevoApp inside BravevoTheme as the activity's
 * content.
 */
package com.bravevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bravevo.app.ui.BravevoApp
import com.bravevo.app.ui.BravevoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BravevoTheme { BravevoApp() } }
    }
}
