package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/** WebSocket 消息。 */
data class WSMessage(
    @SerializedName("type") val type: String,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("fault_type") val faultType: String? = null,
    @SerializedName("confidence") val confidence: Double? = null,
    @SerializedName("timestamp") val timestamp: String? = null,
    @SerializedName("data") val data: Any? = null,
)
