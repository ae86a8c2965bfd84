/*
 * Holds one analysis result decoded by Gson, mapping each snake_case JSON key to a camelCase
 * Kotlin property through @SerializedName, so renaming a property leaves the wire format
 * unchanged.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only deviceName and factory declare empty-string defaults; every other constructor parameter
 * must be supplied when this object is built in Kotlin.
 */
data class AnalyzeResponse(
    @SerializedName("success")              val success: Boolean,
    @SerializedName("session_id")           val sessionId: Int,
    @SerializedName("device_id")            val deviceId: Int,
    @SerializedName("device_name")          val deviceName: String = "",
    @SerializedName("factory")              val factory: String = "",
    @SerializedName("fault_type")           val faultType: String,
    @SerializedName("confidence_score")     val confidenceScore: Double,
    @SerializedName("distance_metric")      val distanceMetric: Double,
    @SerializedName("audio_duration")       val audioDuration: Double,
    @SerializedName("sample_rate")          val sampleRate: Int,
    @SerializedName("report")               val report: String,
    @SerializedName("analysis_duration_ms") val analysisDurationMs: Int,
)
