/*
 * Decides whether the server's release data describes a newer Android build and, if so, builds an
 * UpdateInfo from it. Each value comes from the android block when that is present and non-blank,
 * and otherwise from the matching top-level field. The version check runs before the APK URL is
 * read. toAbsoluteUrl then joins a relative APK path onto the backend base URL.
 */
package com.galrovik.analysis.data.api

/**
 * 把服务器返回的 releases.json 数据解析成 UpdateInfo.
 *
 * 解析顺序:
 *   1. 优先使用 android 字段
 *   2. 字段缺失则回退到顶层字段
 *
 * @param currentVersion 当前 APP 版本名 (e.g. "1.5.0")
 * @param currentCode    当前 APP versionCode
 * @param baseUrl        APP 当前的 backend base URL,用于补全 apk_url 的绝对路径
 */
fun ReleasesInfo.resolveUpdate(
    currentVersion: String,
    currentCode: Int,
    baseUrl: String,
): UpdateInfo? {
    val androidBlock = android
    // If both android.version and latestVersion are blank, this throws instead of returning null.
    val remoteVersion = androidBlock?.version?.takeIf { it.isNotBlank() }
        ?: latestVersion.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("")

    // A missing block or versionCode gives 0, which makes isRemoteNewer compare version names
    // rather than codes.
    val remoteCode = androidBlock?.versionCode ?: 0
    if (!VersionUtil.isRemoteNewer(remoteVersion, remoteCode, currentVersion, currentCode)) {
        return null
    }

    // This check comes after the version check, so a release that is not newer and has no URL
    // returns null without throwing.
    val rawApkUrl = androidBlock?.apkUrl?.takeIf { it.isNotBlank() }
        ?: updateUrl.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("")

    val releaseNotes = androidBlock?.releaseNotes?.takeIf { it.isNotBlank() } ?: this.releaseNotes
    val releaseDate = androidBlock?.releaseDate?.takeIf { it.isNotBlank() } ?: this.releaseDate

    return UpdateInfo(
        latestVersion = remoteVersion,
        currentVersion = currentVersion,
        releaseNotes = releaseNotes,
        releaseDate = releaseDate,
        apkUrl = toAbsoluteUrl(baseUrl, rawApkUrl),
        apkSize = androidBlock?.apkSize ?: "",
        apkBytes = androidBlock?.apkBytes ?: 0L,
        apkSha256 = androidBlock?.apkSha256?.takeIf { it.isNotBlank() } ?: apkSha256,
        forceUpdate = forceUpdate,
        uninstallFrom = androidBlock?.uninstallRequiredFrom ?: "",
        note = androidBlock?.note ?: "",
    )
}

/** 把相对路径补成完整 URL. */
fun toAbsoluteUrl(baseUrl: String, path: String): String = when {
    path.startsWith("http://") || path.startsWith("https://") -> path
    else -> "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
}
