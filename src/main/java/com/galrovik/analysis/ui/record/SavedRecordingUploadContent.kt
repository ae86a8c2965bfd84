/*
 * Lays out the inside of a recording row's upload button. While isUploading is true it shows a
 * small white spinner and an in-progress label; otherwise it shows a cloud-upload icon and the
 * upload-for-analysis label.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 录音项上传按钮文字区域
 * 显示上传进度指示器或上传图标，以及文字标签。
 */
class SavedRecordingUploadContent(
    private val isUploading: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isUploading) {
            // The spinner is 14 dp with a 2 dp stroke, slightly smaller than the 16 dp icon, and
            // its white color is fixed rather than taken from the theme.
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // A null description leaves the icon unannounced; the label beside it names the
            // action.
            Icon(Icons.Default.CloudUpload, null, modifier = Modifier.size(16.dp))
        }
        // The spacer sits outside the branch, so the gap stays 4 dp in both states.
        Spacer(Modifier.width(4.dp))
        Text(if (isUploading) "上传中..." else "上传分析", fontSize = 12.sp)
    }
}
