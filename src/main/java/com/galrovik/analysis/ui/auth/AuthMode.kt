package com.galrovik.analysis.ui.auth

/** 登录/注册两种模式。 */
enum class AuthMode { LOGIN, REGISTER }
