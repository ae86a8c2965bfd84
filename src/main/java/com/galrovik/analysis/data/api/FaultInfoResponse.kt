package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/** 故障信息响应 */
// ==================== 故障信息 ====================

data class FaultInfoResponse(
    @SerializedName("description") val description: String,
    @SerializedName("advice") val advice: String
)
