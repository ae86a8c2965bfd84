package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/** 上传采样响应 */
data class SampleUploadResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("sample_id") val sampleId: Int = 0,
    @SerializedName("message") val message: String = ""
)
