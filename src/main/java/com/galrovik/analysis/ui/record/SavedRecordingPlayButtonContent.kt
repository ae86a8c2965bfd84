/*
 * Lays out the inside of a recording row's play button: a small stop or play-arrow icon, a 4 dp
 * gap and a 12 sp label. The icon and label are chosen by the isPlaying flag given at
 * construction.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 录音项播放按钮文字区域
 * 显示停止/重放图标 + 文字标签。
 */
class SavedRecordingPlayButtonContent(
    private val isPlaying: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has a null description, so accessibility skips it and the text label beside it
        // carries the meaning.
        Icon(
            if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
            null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        // The label switches with the same flag as the icon, so both always show the same action.
        Text(if (isPlaying) "停止" else "重放", fontSize = 12.sp)
    }
}
