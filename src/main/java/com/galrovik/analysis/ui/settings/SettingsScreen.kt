/*
 * Compose settings screen that renders SettingsViewModel's state and sends every edit, toggle and
 * button press straight back to that view model. It has three sections: server address and device
 * id with a connection test, on-site defaults (device name, operator, auto-sync, report format),
 * and version info with an update check. Text fields are controlled: each shows the state's value
 * and changes only when the view model updates it. An available update is shown as a dialog
 * outside the scrolling column.
 */
package com.galrovik.analysis.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galrovik.analysis.ui.common.BearingTopBar

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the screen's lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Scaffold(
        topBar = { BearingTopBar("设置", onBack) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("服务器", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            SettingField("服务器地址", state.serverUrl, viewModel::updateServerUrl)
            SettingField("设备 ID", state.deviceId, viewModel::updateDeviceId)
            // Disabled while a test runs, so only one test is in flight; the spinner shows inside
            // the button meanwhile.
            Button(onClick = viewModel::testConnection, enabled = !state.isTesting) {
                if (state.isTesting) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("测试连接")
            }
            // Shown only once a result exists; isConnected picks one of two colors.
            state.testResult?.let {
                Text(it, color = if (state.isConnected) Color(0xFF2E7D32) else Color(0xFFC62828))
            }

            Text("现场信息", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            SettingField("默认设备名称", state.deviceName, viewModel::updateDeviceName)
            SettingField("操作人员", state.operatorName, viewModel::updateOperatorName)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("自动同步样本（WiFi）", Modifier.weight(1f))
                // The switch position comes from state, so it moves only after updateAutoSync
                // changes it.
                Switch(checked = state.autoSync, onCheckedChange = viewModel::updateAutoSync)
            }
            // Report format is typed as free text with no fixed choices.
            SettingField("报告格式", state.reportFormat, viewModel::updateReportFormat)

            Text("关于", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("当前版本: ${state.currentVersion} (${state.currentVersionCode})")
            // Disabled only during the Checking state.
            OutlinedButton(onClick = viewModel::checkUpdate, enabled = state.updateState !is UpdateState.Checking) {
                Text("检查更新")
            }
            // Only Checking, UpToDate and Failed show inline text here; Available is shown by the
            // dialog below.
            when (val update = state.updateState) {
                UpdateState.Checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("正在检查更新…")
                }
                UpdateState.UpToDate -> Text("已是最新版本", color = Color(0xFF2E7D32))
                is UpdateState.Failed -> Text(update.message, color = Color(0xFFC62828))
                else -> Unit
            }
        }
    }

    (state.updateState as? UpdateState.Available)?.info?.let { info ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("发现新版本 ${info.latestVersion}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(info.releaseNotes)
                    // The size line is left out when the server gave a blank size.
                    if (info.apkSize.isNotBlank()) Text("大小: ${info.apkSize}")
                    // The download address is shown as text only; the confirm button just
                    // dismisses the dialog.
                    Text("下载地址: ${info.apkUrl}", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::dismissUpdate) { Text("知道了") }
            },
        )
    }
}

/**
 * Single-line full-width field shared by every text setting; it keeps no state of its own.
 */
@Composable
private fun SettingField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
    )
}
