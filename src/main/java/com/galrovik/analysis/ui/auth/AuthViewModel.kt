/*
 * Holds the login and register form in a StateFlow and turns it into repository calls. Each update
 * function rewrites one field and clears any shown error. submit checks canSubmit, marks the state
 * as submitting, calls login or register according to mode, and folds the Result into either a
 * logged-in user or an error message. Factory supplies the repository when the ViewModel is
 * created through ViewModelProvider.
 */
package com.galrovik.analysis.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galrovik.analysis.data.repository.BearingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 登录 / 注册 ViewModel。
 *
 * 登录与注册请求都委托给 [BearingRepository]。
 */
class AuthViewModel(
    private val repository: BearingRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun updatePhone(value: String) {
        // Keeps only digits and stops at 11, so typing or pasting "138-0013-8000-1234" stores
        // "13800138000".
        val digitsOnly = value.filter { it.isDigit() }.take(11)
        _uiState.value = _uiState.value.copy(phone = digitsOnly, error = null)
    }

    fun updatePassword(value: String) {
        _uiState.value = _uiState.value.copy(password = value, error = null)
    }

    fun updateName(value: String) {
        _uiState.value = _uiState.value.copy(name = value, error = null)
    }

    fun updateCompanyName(value: String) {
        _uiState.value = _uiState.value.copy(companyName = value, error = null)
    }

    fun switchMode(mode: AuthMode) {
        // Returning early keeps the typed password when the already active mode is chosen again;
        // an actual switch clears it.
        if (_uiState.value.mode == mode) return
        _uiState.value = _uiState.value.copy(mode = mode, password = "", error = null)
    }

    fun submit() {
        val s = _uiState.value
        // canSubmit includes !isSubmitting, so taps made while the submitting flag is set do
        // nothing.
        if (!s.canSubmit) return
        viewModelScope.launch {
            _uiState.value = s.copy(isSubmitting = true, error = null)
            val result = when (s.mode) {
                AuthMode.LOGIN -> repository.login(s.phone, s.password)
                AuthMode.REGISTER -> repository.register(
                    phone = s.phone,
                    password = s.password,
                    name = s.name.trim(),
                    companyName = s.companyName.trim(),
                )
            }
            // Builds from the current state rather than the snapshot s, so fields edited during
            // the request are kept. Success clears the password, and failure falls back to a fixed
            // message when the exception message is null or blank.
            val next = result.fold(
                onSuccess = { user ->
                    _uiState.value.copy(
                        isSubmitting = false,
                        error = null,
                        loggedInUser = user,
                        password = "",
                    )
                },
                onFailure = { e ->
                    _uiState.value.copy(
                        isSubmitting = false,
                        error = e.message.takeIf { !it.isNullOrBlank() } ?: "网络异常，请稍后重试",
                    )
                },
            )
            _uiState.value = next
        }
    }

    class Factory(
        private val repository: BearingRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AuthViewModel(repository) as T
        }
    }
}
