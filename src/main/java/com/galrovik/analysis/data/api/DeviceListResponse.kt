package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * 设备列表响应
 */
data class DeviceListResponse(
    @SerializedName("devices") val devices: List<DeviceResponse>,
    @SerializedName("count") val count: Int
)
