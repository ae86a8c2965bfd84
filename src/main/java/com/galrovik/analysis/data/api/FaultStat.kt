/*
 * Pairs a fault type with how many samples carry it.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * A missing sample_count reads as 0.
 */
data class FaultStat(
    @SerializedName("fault_type") val faultType: String,
    @SerializedName("sample_count") val sampleCount: Int = 0
)
