/*
 * Declares Retrofit calls for login and registration, each returning the raw Response that carries
 * an ApiEnvelope of AuthUser, plus a helper that pulls readable error text out of a JSON error
 * body.
 */
package com.galrovik.analysis.data.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    @POST("api/field-service/auth/login")
    suspend fun login(@Body body: AuthLoginRequest): Response<ApiEnvelope<AuthUser>>

    @POST("api/field-service/auth/register")
    suspend fun register(@Body body: AuthRegisterRequest): Response<ApiEnvelope<AuthUser>>
}

/**
 * Reads message, then detail, and uses each only if it is a non-blank JSON primitive; blank input,
 * unparsable JSON or any exception returns fallback.
 */
fun extractApiErrorMessage(errorBodyJson: String?, fallback: String): String {
    if (errorBodyJson.isNullOrBlank()) return fallback
    return try {
        val obj = Gson().fromJson(errorBodyJson, JsonObject::class.java)
        obj?.get("message")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            ?: obj?.get("detail")?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
            ?: fallback
    } catch (_: Exception) {
        fallback
    }
}
