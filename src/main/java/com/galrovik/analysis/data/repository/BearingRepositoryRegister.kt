package com.galrovik.analysis.data.repository

import com.galrovik.analysis.data.api.AuthLoginRequest
import com.galrovik.analysis.data.api.AuthRegisterRequest
import com.galrovik.analysis.data.api.AuthUser
import com.galrovik.analysis.data.api.extractApiErrorMessage

internal suspend fun BearingRepository.register(
    phone: String,
    password: String,
    name: String,
    companyName: String
): Result<AuthUser> = apiCall {
    // The trimmed phone is used for both registration and the fallback login, so both send the
    // same value.
    val normalizedPhone = phone.trim()

    val response = authApi.register(
        AuthRegisterRequest(
            normalizedPhone,
            password,
            name,
            companyName
        )
    )

    val body = response.body()
    if (!response.isSuccessful || body == null || !body.success || body.data == null) {
        val httpMessage = "注册失败（HTTP ${response.code()}）"
        // The server's own message wins when not blank; otherwise the error body is parsed, with
        // the HTTP code text as fallback.
        val message = body?.errorMessage?.takeIf { it.isNotBlank() }
            ?: extractApiErrorMessage(response.errorBody()?.string(), httpMessage)
        throw Exception(message)
    }

    var user = body.data ?: throw IllegalArgumentException("注册接口返回成功但缺少用户数据")
    // A failed or tokenless login leaves the registered user in place, and the check below then
    // throws.
    if (user.token.isNullOrBlank()) {
        // Registration gave no token; log in once to obtain one.
        val loginResponse = authApi.login(AuthLoginRequest(normalizedPhone, password))
        val loginBody = loginResponse.body()
        val loginUser = loginBody?.data
        if (!loginUser?.token.isNullOrBlank()) {
            user = loginUser!!
        }
    }

    val token = user.token
    if (token.isNullOrBlank()) {
        throw Exception("注册成功但未获得登录凭证，请稍后重试或联系管理员")
    }

    // Auth is stored only after a non-blank token is confirmed.
    authPrefs.saveAuth(user, token)
    user
}
