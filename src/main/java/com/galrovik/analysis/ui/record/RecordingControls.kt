/*
 * Renders RecordingButton as a lazy list item, taking the recording state and duration from the
 * shared UI state and sending start and stop presses to the view model.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RecordingControls(
    private val viewModel: RecordViewModel,
    private val state: State<RecordUiState>
) {
    @Composable
    fun LazyItemScope.invoke() {
        val uiState = state.value
        RecordingButton(
            recordingState = uiState.recordingState,
            recordingDuration = uiState.recordingDuration,
            onStartRecording = { viewModel.startRecording() },
            onStopRecording = { viewModel.stopRecording() }
        )
    }
}
