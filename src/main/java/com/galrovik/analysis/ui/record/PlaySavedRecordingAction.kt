/*
 * Zero-argument callback that hands its fixed file to the view model's playSavedRecording.
 */
package com.galrovik.analysis.ui.record

import java.io.File

internal class PlaySavedRecordingAction(
    private val viewModel: RecordViewModel,
    private val file: File
) : () -> Unit {
    override fun invoke() {
        viewModel.playSavedRecording(file)
    }
}
