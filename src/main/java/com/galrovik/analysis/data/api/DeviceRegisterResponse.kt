package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * 设备注册响应
 */
data class DeviceRegisterResponse(
    @SerializedName("device_id") val deviceId: Int,
    @SerializedName("success") val success: Boolean
)
