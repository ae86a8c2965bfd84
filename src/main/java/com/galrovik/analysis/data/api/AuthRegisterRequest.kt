package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户注册请求
 */
data class AuthRegisterRequest(
    @SerializedName("phone") val phone: String,
    @SerializedName("password") val password: String,
    @SerializedName("name") val name: String,
    @SerializedName("companyName") val companyName: String = ""
)
