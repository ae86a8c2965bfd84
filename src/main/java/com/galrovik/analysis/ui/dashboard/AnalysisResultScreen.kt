/*
 * Shows one analysis session by id, loading it from the repository's remote lookup and from its
 * local store, and lets the user write a plain-text report for it. A single LaunchedEffect fills
 * the session and local entity, then clears the loading flag. The Scaffold body then shows a
 * spinner, a not-found message or the detail cards, depending on those states. A dialog drawn
 * outside the Scaffold collects report fields held in screen-level state. Its confirm handler
 * merges them with session data, writes the text into the app's files directory and puts the
 * outcome in reportStatus, which the body shows as a card.
 */
package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import com.galrovik.analysis.BearingApp
import com.galrovik.analysis.data.api.SessionResponse
import com.galrovik.analysis.data.local.AnalysisEntity
import com.galrovik.analysis.data.repository.BearingRepository
import com.galrovik.analysis.ui.common.ConclusionText
import java.io.File

/**
 * The top-bar action and the full-width button both open the same dialog by setting
 * showReportForm.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalysisResultScreen(
    sessionId: Int,
    repository: BearingRepository,
    onBack: () -> Unit,
    onDownloadReport: (sessionId: Int, reportText: String) -> Unit,
) {
    // Remote copy of the session. It stays null if the repository call fails, and the screen then
    // relies on the local entity.
    var session by remember { mutableStateOf<SessionResponse?>(null) }
    // Local database row for the same id, fetched whether or not the remote lookup succeeded.
    var localSession by remember { mutableStateOf<AnalysisEntity?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    // Set only when both lookups come back empty, and it selects the not-found branch below.
    var error by remember { mutableStateOf<String?>(null) }
    var showReportForm by remember { mutableStateOf(false) }
    
    // Report form fields
    var reportDeviceName by remember { mutableStateOf("") }
    // Form fields live at screen level rather than inside the dialog, so text typed before a
    // cancel is still there when the dialog is reopened.
    var reportMeasurementLocation by remember { mutableStateOf("") }
    // Unlike the other fields, this one starts with a non-empty default, so the unit line in the
    // report is filled unless the user clears it.
    var reportUnitName by remember { mutableStateOf("示例单位") }
    var reportOperator by remember { mutableStateOf("") }
    var reportAnalysisText by remember { mutableStateOf("") }
    // Holds the message from the last generate attempt. Its leading symbol is what the status card
    // checks to choose its color.
    var reportStatus by remember { mutableStateOf<String?>(null) }

    // Keyed on sessionId, so the lookups run again if the screen is shown for a different id.
    LaunchedEffect(sessionId) {
        val result = repository.getSession(sessionId)
        // A failed Result is ignored here. The local fetch below still runs and can supply the
        // data on its own.
        if (result.isSuccess) {
            session = result.getOrNull()
        }
        // Also fetch local data for richer display / report generation
        localSession = repository.getLocalAnalysis(sessionId)
        // There is no suspension point between this write and the error check, so the next
        // recomposition sees both changes together.
        isLoading = false
        // Example: the remote call fails and no local row exists, so both are null and the message
        // is set. If either one exists, the detail view is shown instead.
        if (session == null && localSession == null) error = "未找到该分析记录"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("分析详情 #$sessionId") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {
                    IconButton(onClick = {
                        showReportForm = true
                    }) { Icon(Icons.Default.Description, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        }
    ) { padding ->
        when {
            // Loading is checked first, so error is only considered after the effect has finished.
            isLoading -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.SearchOff, null, Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    // error is non-null here because the when condition above has just checked it.
                    Text(error!!, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            else -> {
                val s = session
                val ls = localSession
                // The remote fault type wins. The local one is used only when the session is
                // missing or its faultType is null.
                val faultType = s?.faultType ?: ls?.faultType
                // ConclusionText.of turns the fault type, which may be null, into display text and
                // an abnormal flag. The flag drives the card's container and text colors.
                val (conclusion, isAbnormal) = ConclusionText.of(faultType)

                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Conclusion card
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = if (isAbnormal) Color(0xFFFFF3E0) else Color(0xFFE8F5E9)
                        )
                    ) {
                        Text(conclusion, modifier = Modifier ,
                            color = if (isAbnormal) Color(0xFFF44336) else Color(0xFF4CAF50))
                    }

                    // Session info
                    if (s != null) {
                        Card {
                            Column(Modifier.padding(16.dp)) {
                                // A missing name or operator shows as an empty value, and the row
                                // is still drawn.
                                DetailRow("设备名称", s.deviceName ?: "")
                                DetailRow("操作人员", s.operatorId ?: "")
                            }
                        }
                    }

                    // Analysis from local DB
                    if (ls != null) {
                        Card {
                            Column(Modifier.padding(16.dp)) {
                                // The local reportText is shown here as the description. The
                                // generate handler also appends it to the report under its own
                                // section.
                                DetailRow("分析描述", ls.reportText ?: "")
                            }
                        }
                    }

                    // Report generation button
                    Button(
                        onClick = {
                            showReportForm = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF1565C0)
                        )
                    ) {
                        Text("生成PDF报告")
                    }
                    
                    // Report status indicator
                    if (reportStatus != null) {
                        // Appears only after a generate attempt, and nothing in the shown code
                        // clears it afterwards.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = if (reportStatus!!.startsWith("✅")) 
                                    Color(0xFFE8F5E9) else Color(0xFFFFF3E0)
                            )
                        ) {
                            Text(reportStatus!!, modifier = Modifier)
                        }
                    }
                }
            }
        }
    }

    // ── Report input dialog ──
    if (showReportForm) {
        // Drawn after the Scaffold, so the top-bar action can open it even while loading or on the
        // not-found screen. In that case session is null and the device and operator lines fall
        // back to empty values.
        AlertDialog(
            onDismissRequest = { showReportForm = false },
            title = { Text("填写报告信息") },
            text = {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("请填写以下信息生成PDF报告：", style = MaterialTheme.typography.bodyMedium)
                    
                    // The placeholder only hints at the session's name, and the field itself
                    // starts empty. At generation an empty field is replaced by the session value:
                    // leaving it blank with session name Pump A writes Pump A. Typing a single
                    // space keeps the space, because ifEmpty tests length rather than blankness.
                    OutlinedTextField(
                        value = reportDeviceName,
                        onValueChange = { reportDeviceName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("设备名称") },
                        placeholder = { Text(session?.deviceName ?: "") },
                        singleLine = true,
                    )
                    
                    // The measurement location has no fallback, so leaving it empty writes an
                    // empty value into the report.
                    OutlinedTextField(
                        value = reportMeasurementLocation,
                        onValueChange = { reportMeasurementLocation = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("测量部位") },
                        placeholder = { Text("如：电机驱动端轴承") },
                        singleLine = true,
                    )
                    
                    OutlinedTextField(
                        value = reportUnitName,
                        onValueChange = { reportUnitName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("单位名称") },
                        singleLine = true,
                    )
                    
                    OutlinedTextField(
                        value = reportOperator,
                        onValueChange = { reportOperator = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("操作人员") },
                        placeholder = { Text(session?.operatorId ?: "") },
                        singleLine = true,
                    )
                    
                    // Unlike the name fields, this text is left out of the report when it is only
                    // whitespace, because the handler tests isNotBlank.
                    OutlinedTextField(
                        value = reportAnalysisText,
                        onValueChange = { reportAnalysisText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("分析描述") },
                        maxLines = 4,
                    )
                    
                    // Formatted on each recomposition of the dialog. The report takes its own
                    // timestamp at the click, so the two times can differ if the dialog stays
                    // open.
                    Text("分析时间：${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val s = session
                        val ls = localSession
                        // Build report text
                        val sb = StringBuilder()
                        sb.appendLine("===== 轴承状态分析报告 =====")
                        sb.appendLine()
                        
                        // Use user input or fallback to session data
                        val deviceName = reportDeviceName.ifEmpty { s?.deviceName ?: "" }
                        sb.appendLine("设备名称: $deviceName")
                        sb.appendLine("测量部位: $reportMeasurementLocation")
                        sb.appendLine("单位名称: $reportUnitName")
                        sb.appendLine("操作人员: ${reportOperator.ifEmpty { s?.operatorId ?: "" }}")
                        sb.appendLine("分析时间: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())}")
                        sb.appendLine("会话编号: #$sessionId")
                        sb.appendLine()
                        sb.appendLine("--- 初筛结果 ---")
                        
                        val faultType = s?.faultType ?: ls?.faultType
                        val (conclusion, _) = ConclusionText.of(faultType)
                        sb.appendLine("初筛结论: $conclusion")
                        
                        if (s?.audioDuration != null) {
                            // Duration and sample rate lines are written only when the remote
                            // session carries them. The local entity is not consulted for these
                            // values.
                            sb.appendLine("音频时长: ${s.audioDuration}秒")
                        }
                        if (s?.sampleRate != null) {
                            sb.appendLine("采样率: ${s.sampleRate}Hz")
                        }
                        
                        sb.appendLine("说明: 声学初筛 · 仅供参考 · 确诊仍需振动分析或拆检")
                        sb.appendLine()
                        
                        if (reportAnalysisText.isNotBlank()) {
                            // Example: input of three spaces skips this whole section, header
                            // included.
                            sb.appendLine("--- 分析描述 ---")
                            sb.appendLine(reportAnalysisText)
                            sb.appendLine()
                        }
                        
                        if (ls != null && !ls.reportText.isNullOrEmpty()) {
                            // The local row's report text goes under its own header after any user
                            // description. This happens only when the local row exists and its
                            // text is neither null nor empty.
                            sb.appendLine("--- 详细报告 ---")
                            sb.appendLine(ls.reportText)
                            sb.appendLine()
                        }
                        
                        sb.appendLine("报告由 示例单位 轴承状态分析系统生成")
                        
                        val reportContent = sb.toString()
                        
                        // Save report to file
                        try {
                            // Gives one file per session id in the app's files directory, so
                            // generating again for the same session overwrites the earlier report.
                            val reportFile = File(BearingApp.instance.filesDir, "report_$sessionId.txt")
                            // writeText encodes as UTF-8 by default, so the Chinese headers are
                            // written as UTF-8.
                            reportFile.writeText(reportContent)
                            // The check-mark prefix here is what the status card tests to pick its
                            // success color.
                            reportStatus = "✅ PDF报告已保存: ${reportFile.absolutePath}"
                            showReportForm = false
                        } catch (e: Exception) {
                            // Any exception from building the path or writing the file ends up
                            // here and is shown with its message. The dialog closes on either
                            // outcome, so a retry goes through the button again.
                            reportStatus = "❌ 报告保存失败: ${e.message}"
                            showReportForm = false
                        }
                    }
                ) {
                    Text("生成")
                }
            },
            dismissButton = {
                TextButton(onClick = { showReportForm = false }) {
                    // Cancel only closes the dialog, and the typed values are kept for the next
                    // opening.
                    Text("取消")
                }
            }
        )
    }
}

/**
 * Lays out one label-value pair per row, with the label on the left and the value pushed to the
 * right edge by SpaceBetween.
 */
@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        // The value is drawn at medium weight to set it apart from the muted label.
        Text(value, fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium)
    }
}
