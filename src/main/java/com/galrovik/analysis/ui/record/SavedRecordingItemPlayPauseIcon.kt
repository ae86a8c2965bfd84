/*
 * Draws the round play or pause icon for a recording row from one flag fixed at construction. It
 * shows pause with a fixed blue tint while playing, and play with the theme's primary color
 * otherwise.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 录音项播放/暂停图标
 */
class SavedRecordingItemPlayPauseIcon(
    private val isPlaying: Boolean
) {
    @Composable
    operator fun invoke() {
        // Glyph, description and tint all switch on the same flag, so the spoken label always
        // matches the shown icon.
        Icon(
            imageVector = if (isPlaying) Icons.Default.PauseCircle else Icons.Default.PlayCircle,
            contentDescription = if (isPlaying) "暂停" else "播放",
            modifier = Modifier.size(32.dp),
            tint = if (isPlaying) Color(0xFF1565C0) else MaterialTheme.colorScheme.primary
        )
    }
}
