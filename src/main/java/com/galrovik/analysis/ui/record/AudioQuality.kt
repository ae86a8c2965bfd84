package com.galrovik.analysis.ui.record

/**
 * 录音质量检测结果
 */
data class AudioQuality(
    val valid: Boolean = false,
    val durationMs: Long = 0L,
    val isSilent: Boolean = true,
    val rms: Double = 0.0,
    val message: String = ""
)
