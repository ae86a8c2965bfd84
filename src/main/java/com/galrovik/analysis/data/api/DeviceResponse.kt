package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/** 设备信息 */
data class DeviceResponse(
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("model") val model: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("bearing_type") val bearingType: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("created_at") val createdAt: String?
)
