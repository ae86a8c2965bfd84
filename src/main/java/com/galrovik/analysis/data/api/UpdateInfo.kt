/*
 * Describes an app update: versions, notes, APK location, size as text and bytes, SHA-256 digest,
 * force flag.
 */
package com.galrovik.analysis.data.api

data class UpdateInfo(
    val latestVersion: String,
    val currentVersion: String,
    val releaseNotes: String,
    val releaseDate: String,
    val apkUrl: String,
    val apkSize: String,
    val apkBytes: Long,
    val apkSha256: String,
    /** 是否强制更新 */
    val forceUpdate: Boolean,
    val uninstallFrom: String,
    val note: String
)
