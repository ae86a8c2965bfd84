/*
 * Holds the settings screen state in one StateFlow, filled from saved preferences when the view
 * model is created. Each setter updates that state at once and saves the value in a separate
 * coroutine. Server URL and device ID changes also reconfigure the repository. The connection test
 * and the update check reconfigure the repository from the current state, call it, and turn its
 * Result into display text or an UpdateState. The nested factory builds the view model from a
 * PrefsManager made with the given context and the shared repository.
 */
package com.galrovik.analysis.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.repository.BearingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 设置界面 ViewModel
 */
class SettingsViewModel(
    private val prefsManager: PrefsManager,
    private val repository: BearingRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        loadSettings()
    }

    private fun loadSettings() {
        viewModelScope.launch {
            val settings = prefsManager.loadSettings()
            // Builds a fresh SettingsUiState, so fields not read from the saved settings take
            // their default values.
            _uiState.value = SettingsUiState(
                serverUrl = settings.serverUrl,
                deviceId = settings.deviceId,
                deviceName = settings.deviceName,
                operatorName = settings.operatorName,
                autoSync = settings.autoSync,
                reportFormat = settings.reportFormat
            )
        }
    }

    fun updateServerUrl(url: String) {
        _uiState.value = _uiState.value.copy(serverUrl = url)
        // The save runs in its own coroutine, so the state and the repository change before the
        // value is stored.
        persist {
            prefsManager.saveServerUrl(url)
        }
        // The device ID comes from the current state so the repository always gets a matching URL
        // and ID pair.
        repository.configure(url, _uiState.value.deviceId)
    }

    fun updateDeviceId(id: String) {
        _uiState.value = _uiState.value.copy(deviceId = id)
        persist {
            prefsManager.saveDeviceId(id)
        }
        repository.configure(_uiState.value.serverUrl, id)
    }

    fun updateDeviceName(name: String) {
        _uiState.value = _uiState.value.copy(deviceName = name)
        persist {
            prefsManager.saveDeviceName(name)
        }
    }

    fun updateOperatorName(name: String) {
        _uiState.value = _uiState.value.copy(operatorName = name)
        persist {
            prefsManager.saveOperatorName(name)
        }
    }

    fun updateAutoSync(value: Boolean) {
        _uiState.value = _uiState.value.copy(autoSync = value)
        persist {
            prefsManager.saveAutoSync(value)
        }
    }

    fun updateReportFormat(format: String) {
        _uiState.value = _uiState.value.copy(reportFormat = format)
        persist {
            prefsManager.saveReportFormat(format)
        }
    }

    fun testConnection() {
        viewModelScope.launch {
            // Clears the previous result so only the testing flag shows while the request runs.
            _uiState.value = _uiState.value.copy(isTesting = true, testResult = null)
            repository.configure(_uiState.value.serverUrl, _uiState.value.deviceId)

            val result = repository.checkHealth()
            if (result.isSuccess) {
                val data = result.getOrThrow()
                _uiState.value = _uiState.value.copy(
                    isTesting = false,
                    testResult = "✅ 连接成功！\n版本: ${data.version}\n设备: ${data.totalDevices} 台\n分析: ${data.totalSessions} 次",
                    isConnected = true
                )
            }
            // A Result holds either a value or an exception, so only one of the two branches runs
            // and clears isTesting.
            result.exceptionOrNull()?.let { e ->
                _uiState.value = _uiState.value.copy(
                    isTesting = false,
                    testResult = "❌ 连接失败: ${e.message}",
                    isConnected = false
                )
            }
        }
    }

    fun checkUpdate() {
        // Returns early while a check is in progress, so only one update request runs at a time.
        if (_uiState.value.updateState is UpdateState.Checking) return
        viewModelScope.launch {
            val current = _uiState.value
            _uiState.value = current.copy(updateState = UpdateState.Checking)
            repository.configure(current.serverUrl, current.deviceId)
            val result = repository.checkUpdate(current.currentVersion, current.currentVersionCode)
            // Reads the state again rather than the captured copy, so edits made during the
            // request are kept. A null update means UpToDate. A failure without a message uses the
            // fallback text.
            _uiState.value = _uiState.value.copy(
                updateState = result.fold(
                    onSuccess = { update ->
                        update?.let { UpdateState.Available(it) } ?: UpdateState.UpToDate
                    },
                    onFailure = { UpdateState.Failed(it.message ?: "检查更新失败，请稍后重试") }
                )
            )
        }
    }

    fun dismissUpdate() {
        // Resets the update state to Idle and leaves every other field as it is.
        _uiState.value = _uiState.value.copy(updateState = UpdateState.Idle)
    }

    /**
     * Errors are printed and swallowed. A failed save leaves the new value in the state while the
     * stored value stays unchanged.
     */
    private fun persist(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    class Factory(
        private val context: Context,
        private val repository: BearingRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so a SettingsViewModel is returned for any request. Each
            // call creates a new PrefsManager.
            return SettingsViewModel(PrefsManager(context), repository) as T
        }
    }
}
