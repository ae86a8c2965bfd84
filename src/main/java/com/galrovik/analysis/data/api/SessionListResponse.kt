/*
 * Gson-mapped response holding a list of sessions and an integer count.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

data class SessionListResponse(
    @SerializedName("sessions") val sessions: List<SessionResponse>,
    @SerializedName("count") val count: Int
)
