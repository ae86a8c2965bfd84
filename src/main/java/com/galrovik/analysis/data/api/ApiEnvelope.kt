/*
 * Wraps an API reply with a success flag, an optional payload of type T and two possible error
 * texts.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

data class ApiEnvelope<T>(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("message") val message: String = "",
    @SerializedName("data")    val data: T? = null,
    @SerializedName("detail")  val detail: String? = null,
) {
    /**
     * Prefers a non-blank message, then a non-blank detail, and otherwise returns an empty string.
     */
    val errorMessage: String
        get() = message.takeIf { it.isNotBlank() } ?: detail?.takeIf { it.isNotBlank() } ?: ""
}
