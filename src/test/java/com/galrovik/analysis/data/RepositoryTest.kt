/*
 * Tests BearingRepository, UsageManager and PrefsManager against the local server started by
 * StubServerRule, which also clears settings, session, usage and database rows before each test.
 * The cases cover registration and login, device and session calls, reports, update checks, the
 * WebSocket lifecycle when the address or device id changes, and the persisted settings and auth.
 * Tests block in runBlocking and poll server state with waitFor where effects happen on other
 * threads.
 */
package com.galrovik.analysis.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrovik.analysis.StubServerRule
import com.galrovik.analysis.data.api.WSMessage
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.SessionHolder
import com.galrovik.analysis.data.local.StoredSettings
import com.galrovik.analysis.data.local.UsageManager
import com.galrovik.analysis.samples
import com.galrovik.analysis.writeWav
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    /**
     * A new server and emptied storage for every test, with the saved server URL pointing at it.
     */
    @get:Rule
    val app = StubServerRule()
    private val context get() = app.context
    private val serverUrl get() = app.serverUrl
    private val server get() = app.server

    private fun repository() = app.repository()
    private fun loggedInRepository() = app.loggedInRepository()

    @Test
    fun registerLogsInOnceAndRejectsATakenPhone() = runBlocking {
        val repo = repository()
        // The padded phone registers, and the plain number below is then refused as taken, so
        // spaces are trimmed.
        val user = repo.register(" 13800138000 ", "secret1", "张工", "示例电厂").getOrThrow()
        assertEquals("示例电厂", user.factoryName)
        assertTrue(user.token.isNotBlank())
        assertTrue(repo.isLoggedIn())

        val again = repo.register("13800138000", "other12", "李工", "")
        assertEquals("该手机号已注册", again.exceptionOrNull()?.message)
    }

    @Test
    fun loginCarriesTheTokenAndSurvivesARestartUntilLogout() = runBlocking {
        val repo = loggedInRepository()
        repo.logout()
        assertFalse(repo.isLoggedIn())
        // Once logged out, an authenticated call fails rather than succeeding anonymously.
        assertTrue(repo.getStats().isFailure)

        assertEquals("手机号或密码错误", repo.login("13800138000", "wrong12").exceptionOrNull()?.message)
        assertFalse(repo.isLoggedIn())

        repo.login("13800138000", "secret1").getOrThrow()
        assertTrue(repo.getStats().isSuccess)

        // Clearing the in-memory session and building a new repository imitates an app restart;
        // restoreSession must reload both user and token.
        SessionHolder.clear()
        val restarted = app.repository()
        restarted.restoreSession()
        assertEquals("张工", restarted.currentUser()?.name)
        assertTrue(restarted.getStats().isSuccess)
    }

    @Test
    fun devicesSessionsReportsAndLocalRows() = runBlocking {
        val repo = loggedInRepository()
        val deviceId = repo.registerDevice("1号泵", "P-100", "驱动端").getOrThrow()
        // The impacts repeat every 1,600 samples, ten per second at 16 kHz, and are expected to be
        // classed as an outer race fault.
        val wav = writeWav(File(context.filesDir, "pump.wav"), samples(impacts = true))
        val result = repo.analyzeAudio(wav, deviceId, "1号泵", "示例电厂", "张工", "").getOrThrow()
        assertEquals("outer_race_fault", result.faultType)
        // 16,000 samples at 16 kHz make 1.0 s.
        assertEquals(1.0, result.audioDuration, 0.01)
        repo.saveAnalysisLocally(result, wav.path)

        assertEquals(listOf(result.sessionId), repo.listSessions(deviceId).getOrThrow().map { it.sessionId })
        // Sessions are filtered by device, so another id gives an empty list.
        assertTrue(repo.listSessions(deviceId + 1).getOrThrow().isEmpty())
        val report = String(repo.downloadReport(result.sessionId, "txt").getOrThrow())
        assertTrue(report, report.contains("1号泵") && report.contains("fmt: txt"))
        // An unknown session id gives a failure, not an empty report.
        assertTrue(repo.downloadReport(999).isFailure)

        assertEquals(result.sessionId, repo.getLocalHistoryByDevice(deviceId).single().sessionId)
        assertEquals(wav.path, repo.getLocalAnalysis(result.sessionId)?.localAudioPath)
        assertNull(repo.getLocalAnalysis(999))
    }

    @Test
    fun checkUpdateGivesTheServersReleaseWithAnAbsoluteApkUrl() = runBlocking {
        // The release is asked for with an older version, and the relative APK path must come back
        // joined to the configured server URL.
        val update = repository().checkUpdate("2.4.3", 8).getOrThrow()!!
        assertEquals("2.5.0", update.latestVersion)
        assertEquals("$serverUrl/download/bearing-analysis-2.5.0.apk", update.apkUrl)
    }

    @Test
    fun webSocketHandsOnAnalysisMessagesAndIsDroppedOnANewAddressOrDevice() = runBlocking {
        val repo = loggedInRepository()
        val ws = repo.getWebSocket()
        val messages = LinkedBlockingQueue<WSMessage>()
        ws.connect({ messages.add(it) })
        waitFor { server.openSockets == 1 }

        val wav = writeWav(File(context.filesDir, "steady.wav"), samples())
        repo.analyzeAudio(wav, 3, "2号风机", "", "", "").getOrThrow()
        val message = messages.poll(5, TimeUnit.SECONDS)!!
        assertEquals("Normal", message.faultType)
        // The device id arrives as a string in the socket message.
        assertEquals("3", message.deviceId)

        // Changing only the device id closes the open socket, and the next socket targets the new
        // id.
        repo.configure(serverUrl, "android_2")
        waitFor { server.openSockets == 0 }
        val moved = repo.getWebSocket()
        assertTrue(moved.url.endsWith("/ws/android_2"))
        moved.connect({})
        waitFor { server.openSockets == 1 }

        // A new server address also drops the socket, and getWebSocket then returns a different
        // instance.
        repo.configure("http://127.0.0.1:9", "android_2")
        waitFor { server.openSockets == 0 }
        assertNotSame(moved, repo.getWebSocket())
    }

    @Test
    fun anAddressWithAPathStillReachesTheServer() = runBlocking {
        val repo = repository()
        // A base address with an extra path segment must still reach the health endpoint.
        repo.configure("$serverUrl/gateway", "android_test")
        assertEquals("stub-1.0", repo.checkHealth().getOrThrow().version)
    }

    @Test
    fun usageCountsTowardsTheFreeLimitAndResets() = runBlocking {
        val usage = UsageManager(context)
        repeat(UsageManager.FREE_LIMIT + 2) { usage.incrementUsage() }
        // Seven after FREE_LIMIT + 2 increments shows the limit is 5 and the count keeps rising
        // past it, while the remaining count stops at 0.
        assertEquals(7, usage.getUsageCount())
        assertEquals(7, usage.usageCountFlow.first())
        assertTrue(usage.isLimitReached())
        assertEquals(0, usage.getRemainingFree())
        usage.resetUsage()
        assertEquals(UsageManager.FREE_LIMIT, usage.getRemainingFree())
        assertFalse(usage.isLimitReached())
    }

    @Test
    fun prefsKeepSettingsAndAuthSeparately() = runBlocking {
        val prefs = PrefsManager(context)
        prefs.saveServerUrl(serverUrl)
        prefs.saveDeviceId("android_009")
        prefs.saveDeviceName("3号电机")
        prefs.saveOperatorName("王工")
        prefs.saveAutoSync(false)
        prefs.saveReportFormat("txt")
        assertEquals(StoredSettings(serverUrl, "android_009", "3号电机", "王工", false, "txt"), prefs.loadSettings())
        assertEquals(serverUrl, prefs.getServerUrl())
        assertEquals("android_009", prefs.getDeviceId())

        prefs.saveAuth(com.galrovik.analysis.data.api.AuthUser(phone = "13800138000", name = "王工"), "tok")
        SessionHolder.clear()
        prefs.restoreAuth()
        assertEquals("tok", SessionHolder.token)
        // A user saved without a role comes back with the role "engineer".
        assertEquals("engineer", SessionHolder.user?.role)

        prefs.clearAuth()
        prefs.restoreAuth()
        assertFalse(SessionHolder.isLoggedIn)
        // Clearing auth leaves the stored settings in place.
        assertEquals(serverUrl, prefs.loadSettings().serverUrl)
    }

    /**
     * Polls every 20 ms for up to 5 s, then fails with "timed out" through check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
