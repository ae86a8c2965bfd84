package com.galrovik.analysis.data.api

import com.google.gson.annotations.SerializedName

/** 发布信息 */
data class ReleasesInfo(
    /** 最新版本号 */
    @SerializedName("latest_version") val latestVersion: String = "",
    /** 最低支持版本号 */
    @SerializedName("min_version") val minVersion: String = "",
    /** 是否强制更新 */
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    /** 发布日期 */
    @SerializedName("release_date") val releaseDate: String = "",
    /** 发布说明 */
    @SerializedName("release_notes") val releaseNotes: String = "",
    /** 更新下载地址 */
    @SerializedName("update_url") val updateUrl: String = "",
    /** APK SHA256 校验和 */
    @SerializedName("apk_sha256") val apkSha256: String = "",
    /** Android 平台发布信息 */
    @SerializedName("android") val android: AndroidRelease? = null
)
