package com.galrovik.analysis.ui.settings

import com.galrovik.analysis.data.api.UpdateInfo

/** 更新检查的状态。 */
sealed interface UpdateState {
    /** 初始空闲状态。 */
    data object Idle : UpdateState

    /** 正在检查更新。 */
    data object Checking : UpdateState

    /** 有可用更新。 */
    data class Available(val info: UpdateInfo) : UpdateState

    /** 已是最新。 */
    data object UpToDate : UpdateState

    /** 检查更新失败，message 为错误描述。 */
    data class Failed(val message: String) : UpdateState
}
