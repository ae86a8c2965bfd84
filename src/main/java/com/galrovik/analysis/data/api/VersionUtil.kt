/*
 * Compares dotted version names number by number and decides whether a remote release is newer,
 * preferring versionCode when both codes are positive.
 */
package com.galrovik.analysis.data.api

/**
 * 版本号比较工具。
 * 比较规则:分段后逐段按整数比较,缺失段补 0。
 */
object VersionUtil {
    /**
     * Returns 1, -1 or 0, and a missing segment counts as 0, so "1.5" equals "1.5.0". For example,
     * "1.10.0" against "1.9.2" gives 1 because 10 > 9.
     */
    fun compare(a: String, b: String): Int {
        val ax = segments(a)
        val bx = segments(b)
        val n = maxOf(ax.size, bx.size)
        for (i in 0 until n) {
            val av = ax.getOrElse(i) { 0 }
            val bv = bx.getOrElse(i) { 0 }
            if (av != bv) return if (av > bv) 1 else -1
        }
        return 0
    }

    /** 两边 versionCode 都有效时按 versionCode 判断, 否则回退到 versionName 比较。 */
    fun isRemoteNewer(
        remoteVersion: String,
        remoteCode: Int,
        currentVersion: String,
        currentCode: Int,
    ): Boolean = if (remoteCode > 0 && currentCode > 0) {
        remoteCode > currentCode
    } else {
        compare(remoteVersion, currentVersion) > 0
    }

    /**
     * Each segment keeps only its leading digits, so "2rc1" becomes 2, and a segment with no
     * leading digit becomes 0.
     */
    private fun segments(v: String): List<Int> =
        v.trim().removePrefix("").removePrefix("")
            .split('.')
            .map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}
