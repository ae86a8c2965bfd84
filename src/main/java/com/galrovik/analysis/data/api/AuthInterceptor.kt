/*
 * An OkHttp interceptor that adds a bearer Authorization header, built from SessionHolder's token,
 * to each outgoing request.
 */
package com.galrovik.analysis.data.api

import com.galrovik.analysis.data.local.SessionHolder
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = SessionHolder.token
        // A null or blank token sends the request unchanged; header() replaces any existing
        // Authorization value.
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        return chain.proceed(request)
    }
}
