/*
 * Carries overall counts of devices, sessions, and normal versus fault results, which Gson maps
 * from snake_case JSON keys.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

data class GlobalStats(
    @SerializedName("total_devices") val totalDevices: Int,
    @SerializedName("total_sessions") val totalSessions: Int,
    @SerializedName("normal_count") val normalCount: Int,
    @SerializedName("fault_count") val faultCount: Int
)
