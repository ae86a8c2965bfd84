package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galrovik.analysis.data.api.SessionResponse
import com.galrovik.analysis.data.repository.BearingRepository
import com.galrovik.analysis.ui.common.BearingTopBar
import com.galrovik.analysis.ui.common.ConclusionText

/** 历史记录：服务器上的分析会话（新的在前），点击打开详情。 */
@Composable
fun HistoryScreen(
    repository: BearingRepository,
    onBack: () -> Unit,
    onOpenSession: (sessionId: Int) -> Unit,
) {
    var sessions by remember { mutableStateOf<List<SessionResponse>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        repository.listSessions()
            .onSuccess { sessions = it }
            .onFailure { error = "加载失败: ${it.message}" }
        isLoading = false
    }

    Scaffold(
        topBar = { BearingTopBar("历史记录", onBack) }
    ) { padding ->
        when {
            isLoading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null || sessions.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text(error ?: "暂无分析记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(sessions) { s ->
                    val (conclusion, isAbnormal) = ConclusionText.of(s.faultType)
                    Card(onClick = { onOpenSession(s.sessionId) }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("#${s.sessionId} ${s.deviceName.orEmpty()}", fontWeight = FontWeight.Bold)
                                Text(conclusion, color = if (isAbnormal) Color(0xFFF44336) else Color(0xFF4CAF50))
                            }
                            Text(s.createdAt.orEmpty(), style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
