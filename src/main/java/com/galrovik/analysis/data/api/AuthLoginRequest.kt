package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户登录请求
 */
data class AuthLoginRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String
)
