/*
 * Draws the dashboard's quick-action section as one lazy-list item: a bold title, an 8 dp gap,
 * then a full-width row of three ActionButtons. Each button forwards its click to one of the three
 * navigation callbacks given at construction, so the item holds no state of its own.
 */
package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class QuickActionsItem(private val onNavigateToRecord: () -> Unit, private val onNavigateToHistory: () -> Unit, private val onNavigateToSettings: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(fontWeight = FontWeight.Bold, text = "快捷操作", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        // Each button has weight 1f, so the three share the width left after the two 12 dp gaps
        // equally; on a 360 dp row each gets (360 - 24) / 3 = 112 dp.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Buttons run left to right as record, history, settings.
            ActionButton(modifier = Modifier.weight(1f), text = "录音分析", icon = Icons.Default.Mic, color = Color(0xFF1565C0), onClick = onNavigateToRecord)
            ActionButton(modifier = Modifier.weight(1f), text = "历史记录", icon = Icons.Default.History, color = Color(0xFF26A69A), onClick = onNavigateToHistory)
            ActionButton(modifier = Modifier.weight(1f), text = "设置", icon = Icons.Default.Settings, color = Color(0xFF78909C), onClick = onNavigateToSettings)
        }
    }
}
