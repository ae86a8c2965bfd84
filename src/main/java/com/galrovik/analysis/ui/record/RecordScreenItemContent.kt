/*
 * Renders one row of the saved-recordings list. It takes the file at the given index and builds
 * click callbacks bound to that file. It then works out whether this row is the one playing or
 * uploading by comparing the file's absolute path with the shared UI state. Everything is passed
 * to SavedRecordingItem.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.io.File

/**
 * 录音历史 LazyColumn item 内容
 */
class RecordScreenItemContent(
    private val items: List<File>,
    private val viewModel: RecordViewModel,
    private val state: State<RecordUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val file = items[index]
        // 回调按 viewModel 与 file 记忆，二者任一变化时重建
        val onPlayClick = remember(viewModel, file) { PlaySavedRecordingAction(viewModel, file) }
        val onStopClick = remember(viewModel, file) { { viewModel.stopPlayback() } }
        val onUploadClick = remember(viewModel, file) { UploadSavedRecordingAction(viewModel, file) }
        val onDeleteClick = remember(viewModel, file) { DeleteSavedRecordingAction(viewModel, file) }
        // Reading state.value during composition makes this row recompose whenever the UI state
        // changes.
        val uiState = state.value
        // A row counts as playing only when playback is on and the stored path equals this file's
        // path.
        val isThisPlaying = uiState.isPlaying && uiState.playingFilePath == file.absolutePath
        // The uploading marker is compared directly with this file's path, so any other value
        // leaves this row not uploading.
        val isThisUploading = uiState.isUploadingSavedFile == file.absolutePath

        SavedRecordingItem(
            file = file,
            onPlayClick = onPlayClick,
            onStopClick = onStopClick,
            onUploadClick = onUploadClick,
            onDeleteClick = onDeleteClick,
            isPlaying = isThisPlaying,
            isUploading = isThisUploading
        )
    }
}
