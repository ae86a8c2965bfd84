/*
 * Renders PreviewCard as a lazy list item for the current recording, taking its file, playing flag
 * and progress from the shared UI state. Its play, stop and delete buttons call the matching view
 * model methods.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PlaybackControls(
    private val viewModel: RecordViewModel,
    private val state: State<RecordUiState>
) {
    @Composable
    fun LazyItemScope.invoke() {
        val uiState = state.value
        PreviewCard(
            audioFile = uiState.audioFile,
            isPlaying = uiState.isPlaying,
            playbackProgress = uiState.playbackProgress,
            onPlayAudio = { viewModel.playAudio() },
            onStopPlayback = { viewModel.stopPlayback() },
            onDelete = { viewModel.deleteCurrentRecording() }
        )
    }
}
