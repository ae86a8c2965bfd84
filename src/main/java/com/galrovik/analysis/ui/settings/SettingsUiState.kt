package com.galrovik.analysis.ui.settings

/** UI state for the settings screen. */
data class SettingsUiState(
    val serverUrl: String = "https://api.example",
    val deviceId: String = "android_001",
    val deviceName: String = "",
    val operatorName: String = "",
    val autoSync: Boolean = true,
    val reportFormat: String = "pdf",
    val isTesting: Boolean = false,
    val testResult: String? = null,
    val isConnected: Boolean = false,
    /** 当前 App 版本名。 */
    val currentVersion: String = "2.4.3",
    /** 当前 App versionCode。 */
    val currentVersionCode: Int = 8,
    /** 更新检查状态（空闲 / 检查中 / 可用 / 已是最新 / 失败）。 */
    val updateState: UpdateState = UpdateState.Idle,
)
