package com.galrovik.analysis

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.repository.BearingRepository
import com.galrovik.analysis.ui.auth.AuthScreen
import com.galrovik.analysis.ui.auth.AuthViewModel
import com.galrovik.analysis.ui.dashboard.AnalysisResultScreen
import com.galrovik.analysis.ui.dashboard.DashboardScreen
import com.galrovik.analysis.ui.dashboard.DashboardViewModel
import com.galrovik.analysis.ui.dashboard.HistoryScreen
import com.galrovik.analysis.ui.record.RecordScreen
import com.galrovik.analysis.ui.record.RecordViewModel
import com.galrovik.analysis.ui.settings.SettingsScreen
import com.galrovik.analysis.ui.settings.SettingsViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PrefsManager(applicationContext)
        val repository = BearingRepository(applicationContext)
        repository.configure(prefs.getServerUrl(), prefs.getDeviceId())
        runBlocking { repository.restoreSession() }
        setContent {
            MaterialTheme { BearingNavigation(repository) }
        }
    }
}

private sealed interface Screen {
    data object Login : Screen
    data object Dashboard : Screen
    data object History : Screen
    data object Settings : Screen
    data object Record : Screen
    data class Detail(val sessionId: Int, val back: Screen) : Screen
}

@Composable
private fun BearingNavigation(repository: BearingRepository) {
    val scope = rememberCoroutineScope()
    // Bumped on logout, so the next login gets fresh view models.
    var generation by remember { mutableIntStateOf(0) }
    var screen by remember { mutableStateOf<Screen>(if (repository.isLoggedIn()) Screen.Dashboard else Screen.Login) }
    val home = if (repository.isLoggedIn()) Screen.Dashboard else Screen.Login
    BackHandler(enabled = screen != home) { screen = (screen as? Screen.Detail)?.back ?: home }

    when (val current = screen) {
        Screen.Login -> AuthScreen(
            viewModel = viewModel(key = "auth$generation", factory = AuthViewModel.Factory(repository)),
            onLoggedIn = { screen = Screen.Dashboard },
            onOpenSettings = { screen = Screen.Settings },
        )
        Screen.Dashboard -> DashboardScreen(
            viewModel = viewModel(key = "dashboard$generation", factory = DashboardViewModel.Factory(repository)),
            onNavigateToRecord = { screen = Screen.Record },
            onNavigateToHistory = { screen = Screen.History },
            onNavigateToSettings = { screen = Screen.Settings },
            onLogout = {
                scope.launch {
                    repository.logout()
                    generation++
                    screen = Screen.Login
                }
            },
        )
        Screen.History -> HistoryScreen(
            repository = repository,
            onBack = { screen = home },
            onOpenSession = { screen = Screen.Detail(it, Screen.History) },
        )
        is Screen.Detail -> AnalysisResultScreen(
            sessionId = current.sessionId,
            repository = repository,
            onBack = { screen = current.back },
            onDownloadReport = { _, _ -> },
        )
        Screen.Record -> RecordScreen(
            viewModel = viewModel(key = "record$generation", factory = RecordViewModel.Factory(BearingApp.context, repository)),
            onBack = { screen = home },
            onViewResult = { screen = Screen.Detail(it, Screen.Record) },
        )
        Screen.Settings -> SettingsScreen(
            viewModel = viewModel(factory = SettingsViewModel.Factory(BearingApp.context, repository)),
            onBack = { screen = home },
        )
    }
}
