@file:JvmName("UsageManagerKt")

package com.galrovik.analysis.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Extension property for the usage count store
internal val Context.usageStore: DataStore<Preferences> by preferencesDataStore(name = "usage")

/**
 * Tracks usage count for the free-tier limit.
 *
 * Stored in Preferences DataStore as a single integer counter ("usage_count").
 */
class UsageManager(private val context: Context) {

    companion object {
        private const val TAG = "UsageManager"
        const val FREE_LIMIT = 5 // Free uses allowed
    }

    private object PreferencesKeys {
        val USAGE_COUNT = intPreferencesKey("usage_count")
    }

    /** Current usage count as Flow */
    val usageCountFlow: Flow<Int> = context.usageStore.data.map { preferences ->
        preferences[PreferencesKeys.USAGE_COUNT] ?: 0
    }

    /** Get current usage count (one-shot) */
    suspend fun getUsageCount(): Int {
        val preferences = context.usageStore.data.first()
        return preferences[PreferencesKeys.USAGE_COUNT] ?: 0
    }

    /** Increment usage count by 1 */
    suspend fun incrementUsage() {
        // edit runs the read and the write as one atomic transaction, so concurrent increments are
        // not lost.
        context.usageStore.edit { preferences ->
            val current = preferences[PreferencesKeys.USAGE_COUNT] ?: 0
            preferences[PreferencesKeys.USAGE_COUNT] = current + 1
        }
    }

    /** Check if free limit has been reached */
    suspend fun isLimitReached(): Boolean {
        // A count of exactly 5 already counts as reached.
        return getUsageCount() >= FREE_LIMIT
    }

    /** Get remaining free analyses */
    suspend fun getRemainingFree(): Int {
        val used = getUsageCount()
        // Usage can exceed the limit, so clamp the result: 7 used gives 0, not -2.
        return (FREE_LIMIT - used).coerceAtLeast(0)
    }

    /** Reset count */
    suspend fun resetUsage() {
        // Removing the key makes every read fall back to 0.
        context.usageStore.edit { preferences ->
            preferences.remove(PreferencesKeys.USAGE_COUNT)
        }
    }
}
