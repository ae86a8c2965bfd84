/*
 * Keeps the app's settings and login session in one Preferences DataStore named "settings". Reads
 * take a single snapshot of the store and fill a fixed default for any missing key. Writes go
 * through atomic edit blocks. The three auth methods also keep SessionHolder in step with the
 * stored token: saveAuth and restoreAuth fill it, and restoreAuth and clearAuth empty it.
 */
package com.galrovik.analysis.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galrovik.analysis.data.api.AuthUser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

// The app's settings and session store
private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Hands the file-level delegate's store to other code in this module, so they all work on the same
 * DataStore instance.
 */
internal fun Context.getDataStore(): DataStore<Preferences> = settingsStore

class PrefsManager(private val context: Context) {

    companion object {
        private val KEY_SERVER_URL = stringPreferencesKey("server_url")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_DEVICE_NAME = stringPreferencesKey("device_name")
        private val KEY_OPERATOR_NAME = stringPreferencesKey("operator_name")
        private val KEY_AUTO_SYNC = booleanPreferencesKey("auto_sync")
        private val KEY_REPORT_FORMAT = stringPreferencesKey("report_format")

        /**
         * These five auth keys are written together by saveAuth and removed together by clearAuth,
         * apart from the settings keys above.
         */
        private val KEY_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_PHONE = stringPreferencesKey("auth_phone")
        private val KEY_NAME = stringPreferencesKey("auth_name")
        private val KEY_ROLE = stringPreferencesKey("auth_role")
        private val KEY_FACTORY = stringPreferencesKey("auth_factory")
    }

    // Blocking read for callers outside a coroutine.
    fun getServerUrl(): String = runBlocking {
        // first() reads the current snapshot and stops collecting, so a key that was never saved
        // falls back to the default.
        context.getDataStore().data.first()[KEY_SERVER_URL] ?: "https://analysis-server.example"
    }

    fun getDeviceId(): String = runBlocking {
        context.getDataStore().data.first()[KEY_DEVICE_ID] ?: "android_001"
    }

    suspend fun loadSettings(): StoredSettings {
        val prefs = context.getDataStore().data.first()
        // Defaults apply key by key, so a fresh install gets autoSync true, report format "pdf"
        // and empty device and operator names.
        return StoredSettings(
            serverUrl = prefs[KEY_SERVER_URL] ?: "https://analysis-server.example",
            deviceId = prefs[KEY_DEVICE_ID] ?: "android_001",
            deviceName = prefs[KEY_DEVICE_NAME] ?: "",
            operatorName = prefs[KEY_OPERATOR_NAME] ?: "",
            autoSync = prefs[KEY_AUTO_SYNC] ?: true,
            reportFormat = prefs[KEY_REPORT_FORMAT] ?: "pdf"
        )
    }

    suspend fun saveServerUrl(url: String) {
        context.getDataStore().edit { it[KEY_SERVER_URL] = url }
    }

    suspend fun saveDeviceId(id: String) = context.getDataStore().edit { it[KEY_DEVICE_ID] = id }
    suspend fun saveDeviceName(name: String) = context.getDataStore().edit { it[KEY_DEVICE_NAME] = name }
    suspend fun saveOperatorName(name: String) = context.getDataStore().edit { it[KEY_OPERATOR_NAME] = name }
    suspend fun saveAutoSync(value: Boolean) = context.getDataStore().edit { it[KEY_AUTO_SYNC] = value }
    suspend fun saveReportFormat(format: String) = context.getDataStore().edit { it[KEY_REPORT_FORMAT] = format }

    suspend fun saveAuth(user: AuthUser, token: String) {
        // The in-memory session is set before the disk write, so it holds the new user even if the
        // edit below throws.
        SessionHolder.update(user, token)
        context.getDataStore().edit {
            it[KEY_TOKEN] = token
            it[KEY_PHONE] = user.phone
            it[KEY_NAME] = user.name
            it[KEY_ROLE] = user.role
            it[KEY_FACTORY] = user.factoryName
        }
    }

    suspend fun restoreAuth() {
        val prefs = context.getDataStore().data.first()
        val token = prefs[KEY_TOKEN]
        // A null or blank token counts as logged out: with a stored token of "", the else branch
        // clears the session.
        if (!token.isNullOrBlank()) {
            SessionHolder.update(
                AuthUser(
                    phone = prefs[KEY_PHONE] ?: "",
                    name = prefs[KEY_NAME] ?: "",
                    role = prefs[KEY_ROLE] ?: "engineer",
                    factoryName = prefs[KEY_FACTORY] ?: ""
                ),
                token
            )
        } else {
            SessionHolder.clear()
        }
    }

    suspend fun clearAuth() {
        // Only the auth keys are removed, so the server URL, device and report settings survive a
        // logout.
        SessionHolder.clear()
        context.getDataStore().edit {
            it.remove(KEY_TOKEN)
            it.remove(KEY_PHONE)
            it.remove(KEY_NAME)
            it.remove(KEY_ROLE)
            it.remove(KEY_FACTORY)
        }
    }
}
