/*
 * Lists the phases of the recording screen; RecordUiState starts at IDLE.
 */
package com.galrovik.analysis.ui.record

enum class RecordingState {
    IDLE, RECORDING, PREVIEW, ANALYZING, COMPLETE, ERROR
}
