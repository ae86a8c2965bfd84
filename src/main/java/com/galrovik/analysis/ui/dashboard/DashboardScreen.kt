package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galrovik.analysis.ui.common.BearingTopBar
import com.galrovik.analysis.data.local.AnalysisEntity
import com.galrovik.analysis.ui.common.ConclusionText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onNavigateToRecord: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onLogout: () -> Unit,
) {
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            BearingTopBar("轴承声学分析") {
                IconButton(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, "刷新") }
                IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "退出登录") }
            }
        }
    ) { padding ->
        val recent = state.value.recentSessions
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { DashboardCardItem(state)(this) }
            item { Column { QuickActionsItem(onNavigateToRecord, onNavigateToHistory, onNavigateToSettings)(this@item) } }
            item { Text("最近分析", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            if (recent.isEmpty()) {
                item { Text("暂无本地分析记录", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(recent.size) { i -> RecentAnalysisItem(recent)(this, i) }
        }
    }
}

/** 状态卡内容：服务器连接、版本与全局统计。 */
internal fun dashboardCardContent(state: State<DashboardUiState>): @Composable ColumnScope.() -> Unit = {
    val s = state.value
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (s.isConnected) Icons.Default.Cloud else Icons.Default.CloudOff, null,
                tint = if (s.isConnected) Color(0xFF4CAF50) else Color(0xFFF44336),
            )
            Spacer(Modifier.width(8.dp))
            Text(if (s.isConnected) "服务器已连接" else "服务器未连接", fontWeight = FontWeight.Bold)
        }
        if (!s.isConnected && s.error != null) Text(s.error, color = Color(0xFFC62828), fontSize = 12.sp)
        s.health?.let { Text("服务器版本: ${it.version}", style = MaterialTheme.typography.bodySmall) }
        if (s.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            StatItem("设备", s.totalDevices)
            StatItem("分析", s.totalSessions)
            StatItem("正常", s.normalCount)
            StatItem("异常", s.faultCount)
        }
    }
}

@Composable
private fun StatItem(label: String, value: Int) {
    Column(Modifier.semantics(mergeDescendants = true) {}, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$value", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun ActionButton(modifier: Modifier, text: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(72.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        contentPadding = PaddingValues(4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null)
            Text(text, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun RecentAnalysisCard(entity: AnalysisEntity) {
    val (conclusion, isAbnormal) = ConclusionText.of(entity.faultType)
    val color = if (isAbnormal) Color(0xFFF44336) else Color(0xFF4CAF50)
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isAbnormal) Icons.Default.Warning else Icons.Default.CheckCircle, null, tint = color)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(conclusion, fontWeight = FontWeight.Bold, color = color)
                Text(entity.deviceName.ifEmpty { "设备 #${entity.deviceId}" }, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "置信度 %.0f%% · %s".format(
                        entity.confidenceScore * 100,
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(entity.createdAt)),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
