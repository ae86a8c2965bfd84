/*
 * Gson-mapped stats: optional global totals, an untyped queue value, optional per-fault stats.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

data class StatsResponse(
    @SerializedName("global") val global: GlobalStats?,
    @SerializedName("queue") val queue: Any?,
    @SerializedName("fault_stats") val faultStats: List<FaultStat>? = null
)
