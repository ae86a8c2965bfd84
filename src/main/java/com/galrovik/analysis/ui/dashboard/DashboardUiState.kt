package com.galrovik.analysis.ui.dashboard

import com.galrovik.analysis.data.api.HealthResponse
import com.galrovik.analysis.data.api.StatsResponse
import com.galrovik.analysis.data.local.AnalysisEntity

/**
 * 仪表盘页面状态
 */
data class DashboardUiState(
    val isLoading: Boolean = false,
    val isConnected: Boolean = false,
    val health: HealthResponse? = null,
    val stats: StatsResponse? = null,
    val totalSessions: Int = 0,
    val totalDevices: Int = 0,
    val normalCount: Int = 0,
    val faultCount: Int = 0,
    val recentSessions: List<AnalysisEntity> = emptyList(),
    val error: String? = null,
)
