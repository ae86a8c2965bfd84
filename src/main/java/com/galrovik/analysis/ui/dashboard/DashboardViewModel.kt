/*
 * Loads the dashboard in one coroutine: a health check, then server stats, then local history.
 * Each step merges its result into a single StateFlow by copying the latest state. refresh runs
 * once at construction and can be called again. Each run clears the previous error and keeps
 * isLoading set until the history step finishes. Factory builds the model from a repository.
 */
package com.galrovik.analysis.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.galrovik.analysis.data.repository.BearingRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 仪表盘 ViewModel
 *
 * 职责: 加载服务端健康状态、统计数据、最近分析记录
 */
class DashboardViewModel(
    private val repository: BearingRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // 健康检查
            val health = repository.checkHealth()
            // A failed health check does not stop the run. Stats and history are still fetched,
            // and the error message stays in the state.
            health.onSuccess {
                _uiState.value = _uiState.value.copy(
                    isConnected = true,
                    health = it,
                )
            }.onFailure {
                _uiState.value = _uiState.value.copy(
                    isConnected = false,
                    error = it.message,
                )
            }

            // 统计数据
            repository.getStats().onSuccess { stats ->
                val devices = stats.global?.totalDevices ?: 0
                // A null global section makes every count fall back to zero.
                val sessions = stats.global?.totalSessions ?: 0
                val normal = stats.global?.normalCount ?: 0
                val fault = stats.global?.faultCount ?: 0
                _uiState.value = _uiState.value.copy(
                    stats = stats,
                    totalDevices = devices,
                    totalSessions = sessions,
                    normalCount = normal,
                    faultCount = fault,
                )
            }

            // 最近分析记录 (本地缓存)
            val recent = repository.getLocalHistory()
            // Only the first ten history entries are kept. isLoading is cleared only here, after
            // all three steps have finished.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                recentSessions = recent.take(10),
            )
        }
    }

    class Factory(
        private val repository: BearingRepository,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DashboardViewModel(repository) as T
        }
    }
}
