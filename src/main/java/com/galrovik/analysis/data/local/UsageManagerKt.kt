@file:JvmName("UsageManagerKt")

package com.galrovik.analysis.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Extension property for the usage count store
internal val Context.usageStore: DataStore<Preferences> by preferencesDataStore(name = "usage")
