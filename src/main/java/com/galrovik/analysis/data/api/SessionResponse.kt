/*
 * Gson-mapped record of one audio analysis session, with each property bound to the snake_case
 * JSON key in its annotation.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only sessionId and deviceId are non-nullable, so callers must null-check every other property;
 * the null defaults on factoryName and deviceName apply when the class is built in Kotlin code.
 */
data class SessionResponse(
    @SerializedName("session_id") val sessionId: Int,
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("factory_name") val factoryName: String? = null,
    @SerializedName("audio_path") val audioPath: String?,
    @SerializedName("audio_duration") val audioDuration: Double?,
    @SerializedName("sample_rate") val sampleRate: Int?,
    @SerializedName("operator_id") val operatorId: String?,
    @SerializedName("fault_type") val faultType: String?,
    @SerializedName("confidence_score") val confidenceScore: Double?,
    @SerializedName("distance_metric") val distanceMetric: Double?,
    @SerializedName("analysis_duration_ms") val analysisDurationMs: Int?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("completed_at") val completedAt: String?,
    @SerializedName("notes") val notes: String?,
    @SerializedName("device_name") val deviceName: String? = null
)
