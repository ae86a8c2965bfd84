package com.galrovik.analysis.ui.auth

import com.galrovik.analysis.data.api.AuthUser

/**
 * 认证页 UI 状态。
 *
 * - [mode] 登录 / 注册切换。
 * - [phone] 11 位数字（输入时已过滤非数字、截断到 11 位）。
 * - [password] 至少 6 位。
 * - [name] / [companyName] 仅注册时使用。
 * - [loggedInUser] 非 null 表示登录/注册成功。
 */
data class AuthUiState(
    val mode: AuthMode = AuthMode.LOGIN,
    val phone: String = "",
    val password: String = "",
    val name: String = "",
    val companyName: String = "",
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val loggedInUser: AuthUser? = null,
) {
    /** 是否可以点按钮提交（前端校验）。 */
    val canSubmit: Boolean
        get() = when (mode) {
            // Login needs an 11-character phone and a password of at least 6 characters; canSubmit
            // stays false while a request is running.
            AuthMode.LOGIN -> !isSubmitting && phoneOk && passwordOk
            // Registration also requires a non-blank name; company name is optional.
            AuthMode.REGISTER -> !isSubmitting && phoneOk && passwordOk && name.isNotBlank()
        }

    private val phoneOk: Boolean get() = phone.trim().length == 11
    private val passwordOk: Boolean get() = password.length >= 6

    val submitLabel: String get() = when (mode) {
        AuthMode.LOGIN -> "登录"
        AuthMode.REGISTER -> "注册并登录"
    }
}
