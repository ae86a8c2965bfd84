/*
 * Maps user JSON by serialized names; every field is defaulted, so a missing role counts as
 * engineer.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * 用户信息响应
 */
data class AuthUser(
    @SerializedName("phone") val phone: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("role") val role: String = ROLE_ENGINEER,
    @SerializedName("factoryName") val factoryName: String = "",
    @SerializedName("token") val token: String = ""
) {
    companion object {
        const val ROLE_ADMIN = "admin"
        const val ROLE_ENGINEER = "engineer"
    }

    /**
     * Case-sensitive match; any other role, even empty, is not admin.
     */
    val isAdmin: Boolean get() = role == ROLE_ADMIN
}
