/*
 * Holds every value the recording screen shows, covering recording, playback, analysis, device
 * choice, free-use limits, sample uploads and the report form, in one immutable data class. Every
 * field has a default, so a no-argument instance is the starting idle state, and each change is a
 * new instance made with copy.
 */
package com.galrovik.analysis.ui.record

import com.galrovik.analysis.data.api.AnalyzeResponse
import com.galrovik.analysis.data.api.DeviceResponse
import com.galrovik.analysis.data.local.UsageManager
import java.io.File

/**
 * Both freeLimit and remainingFree start at UsageManager.FREE_LIMIT, so a new state shows no free
 * uses spent. Nothing here derives isLimitReached from these counts; it is set on its own. For the
 * nullable fields, such as audioFile, analysisResult, audioQuality, isUploadingSavedFile,
 * uploadResult and error, null means no value yet.
 */
data class RecordUiState(
    val recordingState: RecordingState = RecordingState.IDLE,
    val recordingDuration: Long = 0L,
    val audioFile: File? = null,
    val isPlaying: Boolean = false,
    val playingFilePath: String = "",
    val playbackProgress: Float = 0f,
    val analysisResult: AnalyzeResponse? = null,
    val devices: List<DeviceResponse> = emptyList(),
    val selectedDeviceId: Int = 0,
    val deviceName: String = "",
    val factoryName: String = "Example Works",
    val operator: String = "",
    val notes: String = "",
    val savedRecordings: List<File> = emptyList(),
    val audioQuality: AudioQuality? = null,
    val usageCount: Int = 0,
    val freeLimit: Int = UsageManager.FREE_LIMIT,
    val remainingFree: Int = UsageManager.FREE_LIMIT,
    val isLimitReached: Boolean = false,
    val showUpgradeDialog: Boolean = false,
    val pendingSamples: Int = 0,
    val isUploadingSamples: Boolean = false,
    val isUploadingSavedFile: String? = null,
    val uploadResult: String? = null,
    val error: String? = null,
    val showReportForm: Boolean = false,
    val measurementLocation: String = "",
    val reportAnalysisText: String = ""
)
