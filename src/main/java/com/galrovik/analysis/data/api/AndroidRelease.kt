/*
 * Describes an Android app release decoded by Gson from snake_case JSON keys, covering version,
 * package, download, integrity and release-note details.
 */
package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default (an empty string or zero), so Kotlin also generates a no-argument
 * constructor; apkSize is kept as text, while apkBytes holds the size as a Long.
 */
data class AndroidRelease(
    @SerializedName("version")                  val version: String = "",
    @SerializedName("version_code")             val versionCode: Int = 0,
    @SerializedName("package_name")             val packageName: String = "",
    @SerializedName("apk_url")                  val apkUrl: String = "",
    @SerializedName("apk_size")                 val apkSize: String = "",
    @SerializedName("apk_bytes")                val apkBytes: Long = 0,
    @SerializedName("apk_sha256")               val apkSha256: String = "",
    @SerializedName("release_notes")            val releaseNotes: String = "",
    @SerializedName("release_date")             val releaseDate: String = "",
    @SerializedName("uninstall_required_from")  val uninstallRequiredFrom: String = "",
    @SerializedName("note")                     val note: String = "",
)
