/*
 * Checks rules of the data and UI layers without an emulator screen: version ordering and the
 * update decision, how an API error body becomes a message, how conclusion codes map to display
 * text and sample labels, and which Authorization header AuthInterceptor sends. Most tests call
 * the functions directly. The last one sends requests to a local MockWebServer and sets and clears
 * the shared SessionHolder itself, since that state lives across tests.
 */
package com.galrovik.analysis.data

import com.galrovik.analysis.data.api.AndroidRelease
import com.galrovik.analysis.data.api.ApiEnvelope
import com.galrovik.analysis.data.api.AuthInterceptor
import com.galrovik.analysis.data.api.AuthUser
import com.galrovik.analysis.data.api.ReleasesInfo
import com.galrovik.analysis.data.api.VersionUtil
import com.galrovik.analysis.data.api.extractApiErrorMessage
import com.galrovik.analysis.data.api.resolveUpdate
import com.galrovik.analysis.data.local.SessionHolder
import com.galrovik.analysis.ui.common.ConclusionText
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {

    @Test
    fun versionsCompareBySegmentAndCodesWinWhenBothAreSet() {
        assertTrue(VersionUtil.compare("2.5.0", "2.4.3") > 0)
        // Segments compare as numbers, not as text, so 10 ranks above 9.
        assertTrue(VersionUtil.compare("2.10", "2.9") > 0)
        // A missing trailing segment counts as zero, so 2.4 equals 2.4.0.
        assertEquals(0, VersionUtil.compare("2.4", "2.4.0"))
        // The first pair's code 9 beats the second pair's 8, so the result is true even though
        // 2.4.0 is below 2.5.0. Once both codes are set, they decide.
        assertTrue(VersionUtil.isRemoteNewer("2.4.0", 9, "2.5.0", 8))
        assertFalse(VersionUtil.isRemoteNewer("2.5.0", 0, "2.5.0", 8))
    }

    @Test
    fun resolveUpdatePrefersTheAndroidBlockAndFallsBackToTopLevelFields() {
        val android = ReleasesInfo(android = AndroidRelease(version = "2.5.0", versionCode = 9, apkUrl = "/download/a.apk"))
        val info = android.resolveUpdate("2.4.3", 8, "http://h/")!!
        assertEquals("http://h/download/a.apk", info.apkUrl)
        // The installed version and code equal the offered ones, so there is no update.
        assertNull(android.resolveUpdate("2.5.0", 9, "http://h"))

        val topLevel = ReleasesInfo(latestVersion = "3.0", updateUrl = "https://cdn/app.apk", releaseNotes = "新版")
        // Without an android block, the top-level latestVersion, updateUrl and releaseNotes are
        // used, and an absolute URL is kept as it is.
        val fallback = topLevel.resolveUpdate("2.4.3", 8, "http://h")!!
        assertEquals("3.0" to "https://cdn/app.apk", fallback.latestVersion to fallback.apkUrl)
        assertEquals("新版", fallback.releaseNotes)
        // An info with no version anywhere makes resolveUpdate throw rather than return null.
        // runCatching turns the throw into a failure the test can assert on.
        assertTrue(runCatching { ReleasesInfo().resolveUpdate("2.4.3", 8, "http://h") }.isFailure)
    }

    @Test
    fun errorMessagesTakeMessageThenDetailThenFallback() {
        assertEquals("m", extractApiErrorMessage("""{"message":"m","detail":"d"}""", "f"))
        // A blank message is skipped, so detail is used.
        assertEquals("d", extractApiErrorMessage("""{"message":" ","detail":"d"}""", "f"))
        // A message that is an object, not a string, is not used, and with no detail the fallback
        // comes back.
        assertEquals("f", extractApiErrorMessage("""{"message":{"x":1}}""", "f"))
        assertEquals("f", extractApiErrorMessage("not json", "f"))
        assertEquals("f", extractApiErrorMessage(null, "f"))
        assertEquals("d", ApiEnvelope<Unit>(message = "", detail = "d").errorMessage)
        // errorMessage follows the same order but has no fallback, so a blank detail leaves it
        // empty.
        assertEquals("", ApiEnvelope<Unit>(detail = " ").errorMessage)
    }

    @Test
    fun conclusionsAndSampleLabels() {
        assertEquals("建议人工复检" to true, ConclusionText.of("outer_race_fault"))
        // Surrounding spaces are ignored before the code is matched.
        assertEquals("未见异常" to false, ConclusionText.of(" Normal "))
        // Null, empty, unknown and the screening-done text itself all give the neutral text with
        // the flag off.
        listOf(null, "", "unknown", "声学初筛完成").forEach {
            assertEquals("声学初筛完成" to false, ConclusionText.of(it))
        }
        // Case and spaces are ignored for unknown, and the screening text also becomes unlabeled;
        // other labels pass through trimmed.
        assertEquals("unlabeled", ConclusionText.sampleLabel(" UNKNOWN "))
        assertEquals("unlabeled", ConclusionText.sampleLabel("声学初筛"))
        assertEquals("inner_race", ConclusionText.sampleLabel(" inner_race "))
    }

    @Test
    fun authInterceptorSendsTheStoredBearerTokenOnly() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse()) }
            val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()
            val request = Request.Builder().url(server.url("/")).header("Authorization", "Basic x").build()

            // The request carries its own Basic header, but with a stored token the server sees
            // only "Bearer tok".
            SessionHolder.update(AuthUser(), "tok")
            client.newCall(request).execute().close()
            assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))

            SessionHolder.clear()
            // The test strips the request's own header here, so a null result shows the
            // interceptor adds nothing once the session is cleared.
            client.newCall(request.newBuilder().removeHeader("Authorization").build()).execute().close()
            assertNull(server.takeRequest().getHeader("Authorization"))
        }
    }
}
