package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

// ==================== 设备 DTO ====================

/** 注册设备请求 */
data class RegisterDeviceRequest(
    @SerializedName("name") val name: String,
    @SerializedName("model") val model: String = "",
    @SerializedName("location") val location: String = "",
    @SerializedName("bearing_type") val bearingType: String = ""
)
