/*
 * Groups server, device, operator, sync and report-format settings as read-only values.
 */
package com.galrovik.analysis.data.local

data class StoredSettings(
    val serverUrl: String,
    val deviceId: String,
    val deviceName: String,
    val operatorName: String,
    val autoSync: Boolean,
    val reportFormat: String
)
