/*
 * Describes a service health check: status, version, timestamp and database state as text, plus
 * device and session totals.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * Both totals read as 0 when the JSON omits them.
 */
data class HealthResponse(
    @SerializedName("status") val status: String,
    @SerializedName("version") val version: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("database") val database: String,
    @SerializedName("total_devices") val totalDevices: Int = 0,
    @SerializedName("total_sessions") val totalSessions: Int = 0
)
