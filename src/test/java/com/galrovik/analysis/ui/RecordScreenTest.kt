/*
 * Tests the record-and-analyse screen: recording into a WAV, preview playback and deletion,
 * analysis with the chosen device and settings, the free-use limit, guards against overlapping
 * work, failures, saved-recording rows, the sample upload queue and the server report. Microphone
 * input comes from ShadowAudioRecord's source provider, playback length from ShadowMediaPlayer
 * media info, and time is advanced on the main looper. The screen is one scrollable list, so
 * show() scrolls to a text before it is read or clicked.
 */
package com.galrovik.analysis.ui

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrovik.analysis.MainActivity
import com.galrovik.analysis.StubServerRule
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.UsageManager
import com.galrovik.analysis.samples
import com.galrovik.analysis.waitForText
import com.galrovik.analysis.writeWav
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/** The record screen, logged in against the stand-in server; AudioRecord is fed made samples. */
@RunWith(AndroidJUnit4::class)
class RecordScreenTest {
    private val app = StubServerRule(loggedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * A getter, so each use makes sure the folder exists; record() and savedWav() both write into
     * it.
     */
    private val recordings get() = File(app.context.filesDir, "recordings").apply { mkdirs() }

    private fun openRecord() {
        compose.waitForText("快捷操作")
        compose.onNodeWithText("录音分析").performClick()
        compose.waitForText("免费分析剩余", substring = true)
    }

    /** Scrolls the list to the text, waiting until it appears there. */
    private fun show(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the text isn't in the list yet. runCatching turns that
        // into false, so waitUntil keeps retrying for up to 10 seconds.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    private fun click(text: String) {
        show(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Permissions are granted on the Application's shadow. Without this call the screen reports
     * the microphone as refused.
     */
    private fun grantMicrophone() = shadowOf(app.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Records [pcm] through the screen and returns the WAV it wrote. */
    private fun record(pcm: ShortArray): File {
        // at holds how much of pcm has already been handed out across reads.
        var at = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // Each read copies at most the requested count and returns 0 once pcm is used
                    // up.
                    val n = minOf(sizeInShorts, pcm.size - at)
                    pcm.copyInto(audioData, offsetInShorts, at, at + n)
                    at += n
                    return n
                }
            }
        }
        click("开始录音")
        // The timer counts whole seconds at 16,000 samples per second, so 32,000 samples show
        // "00:02.0". Waiting for it before stopping means the whole array has been read.
        show("00:%02d.0".format(pcm.size / 16_000))
        compose.onNodeWithText("停止录音").performClick()
        show("录音预览", substring = true)
        // single() fails unless the recording wrote exactly one file into a folder that started
        // empty.
        return recordings.listFiles()!!.single()
    }

    /** A saved recording, as an earlier session leaves it. */
    private fun savedWav(name: String = "rec_1.wav", impacts: Boolean = true) =
        writeWav(File(recordings, name), samples(seconds = 2.0, impacts = impacts))

    private fun analyzeSaved() {
        click("上传分析")
        show("查看详情")
    }

    @Test
    fun recordingBecomesAPreviewWithItsQualityAndASavedWav() {
        grantMicrophone()
        openRecord()
        val file = record(samples(seconds = 2.0))
        show("录音质量良好")
        show(file.name)

        // The header is little-endian: offset 24 holds the sample rate and offset 40 the data
        // size. 2 s × 16,000 Hz × 2 bytes is 64,000 data bytes, and with the 44-byte header the
        // file is 64,044 bytes.
        val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(16_000, header.getInt(24))
        assertEquals(64_000, header.getInt(40))
        assertEquals(64_044L, file.length())
    }

    @Test
    fun aRefusedMicrophoneOrASilentRecordingIsFlagged() {
        openRecord()
        // Before the grant, starting a recording shows the permission message instead.
        click("开始录音")
        show("未获得录音权限", substring = true)

        grantMicrophone()
        // 32,000 zero samples are two seconds of silence, which gets flagged as nearly silent.
        record(ShortArray(32_000))
        show("录音几乎无声", substring = true)
    }

    @Test
    fun thePreviewPlaysWithProgressAndIsDeleted() {
        grantMicrophone()
        openRecord()
        val file = record(samples(seconds = 2.0))
        // ShadowMediaPlayer must be given the file's media info: 2,000 ms long, prepared with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))

        click("播放")
        show("停止播放")
        // After 1,000 of the 2,000 ms the bar reads about 0.5, and the 0.4–0.6 band allows for the
        // looper's timing steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        val progress = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        assertTrue("progress $progress", progress in 0.4f..0.6f)
        // Another 1,500 ms runs past the end, so the play button comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        show("播放")

        click("删除录音")
        // Deleting the preview removes the file and the saved count drops to zero.
        show("已保存录音（0）")
        assertFalse(file.exists())
    }

    @Test
    fun analysisSendsThePickedDeviceAndLabelsAndOpensTheDetail() {
        val repo = app.repository()
        // The devices and the saved operator and device name exist before the screen opens, so its
        // first load picks them up.
        runBlocking {
            repo.registerDevice("1号泵")
            repo.registerDevice("2号风机")
            PrefsManager(app.context).saveOperatorName("王工")
            PrefsManager(app.context).saveDeviceName("默认设备")
        }
        val file = savedWav()
        openRecord()
        compose.waitForText("默认设备")
        compose.waitForText("2号风机")
        compose.onNodeWithText("2号风机").performClick()
        compose.onNodeWithText("Example Works").performTextReplacement("示例电厂")

        analyzeSaved()
        show("建议人工复检")
        // One analysis uses one of the five free runs.
        show("免费分析剩余 4/5 次")
        // Session 1 is the only session, and it carries the clicked device rather than the default
        // name, plus the typed factory and the saved operator.
        val session = runBlocking { repo.getSession(1).getOrThrow() }
        assertEquals(listOf<Any?>(2, "2号风机", "示例电厂", "王工"),
            listOf(session.deviceId, session.deviceName, session.factoryName, session.operatorId))
        // The local record links the session to the WAV on disk.
        assertEquals(file.absolutePath, runBlocking { repo.getLocalAnalysis(1) }?.localAudioPath)

        click("查看详情")
        compose.waitForText("分析详情 #1")
    }

    @Test
    fun theSixthAnalysisShowsTheUpgradeDialogAndSendsNothing() {
        // All FREE_LIMIT runs are used up in advance, so the next upload is refused before any
        // request is made.
        runBlocking { repeat(UsageManager.FREE_LIMIT) { UsageManager(app.context).incrementUsage() } }
        savedWav()
        openRecord()
        click("上传分析")
        compose.waitForText("免费次数已用完")
        // No session exists on the server, which shows nothing was sent.
        assertTrue(runBlocking { app.repository().listSessions().getOrThrow() }.isEmpty())
        compose.onNodeWithText("知道了").performClick()
        show("免费分析剩余 0/5 次")
    }

    @Test
    fun anAnalysisOrARecordingUnderWayStartsNoOtherAnalysis() {
        // Only one free run is left, so at most one of the attempts below can go through.
        runBlocking { repeat(UsageManager.FREE_LIMIT - 1) { UsageManager(app.context).incrementUsage() } }
        savedWav("rec_1.wav")
        savedWav("rec_2.wav")
        grantMicrophone()
        openRecord()
        show("rec_1.wav")
        // The click lambdas are captured now and called directly later, which skips any disabled
        // state on the buttons, so the screen's own guards are what gets tested.
        val uploads = compose.onAllNodesWithText("上传分析").fetchSemanticsNodes().map { it.config[SemanticsActions.OnClick].action!! }

        click("开始录音")
        // This upload is attempted while a recording is running and must start nothing.
        compose.runOnUiThread { uploads[0]() }
        show("停止录音")
        compose.onNodeWithText("停止录音").performClick()
        show("录音预览", substring = true)

        // Both uploads fire in one UI-thread turn. The single session and the 0/5 count show that
        // only one of them ran.
        compose.runOnUiThread { uploads.forEach { it() } }
        show("免费分析剩余 0/5 次")
        show("查看详情")
        assertEquals(1, runBlocking { app.repository().listSessions().getOrThrow() }.size)
    }

    @Test
    fun settingsChangedAfterAFirstVisitReachTheNextAnalysis() {
        savedWav()
        openRecord()
        // The screen was visited once before the settings change, so the analysis below must use
        // the new values, not the ones first loaded.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("快捷操作")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("操作人员").performTextReplacement("李工")
        compose.onNodeWithText("默认设备名称").performTextReplacement("3号电机")
        // Polls until the device name is stored, and waitForIdle inside the loop lets the save run
        // between polls.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { PrefsManager(app.context).loadSettings() }.deviceName == "3号电机" }
        compose.activity.onBackPressedDispatcher.onBackPressed()

        openRecord()
        analyzeSaved()
        val session = runBlocking { app.repository().getSession(1).getOrThrow() }
        assertEquals(listOf("李工", "3号电机"), listOf(session.operatorId, session.deviceName))
    }

    @Test
    fun anAnalysisFailureShowsItsMessage() {
        savedWav()
        openRecord()
        // With the server stopped the upload fails at the network level, and the screen shows the
        // analysis failure message.
        app.server.stop()
        click("上传分析")
        show("分析失败", substring = true)
    }

    @Test
    fun savedRecordingsPlayAndDeleteOnTheirOwnRows() {
        val older = savedWav("rec_1.wav")
        val newer = savedWav("rec_2.wav")
        // Only rec_1.wav is given media info, because it is the only file played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.absolutePath), ShadowMediaPlayer.MediaInfo(2_000, 0))
        openRecord()
        show("rec_1.wav")
        // The list puts rec_2.wav above rec_1.wav.
        assertEquals(listOf("rec_2.wav", "rec_1.wav"),
            compose.onAllNodesWithText("rec_", substring = true).fetchSemanticsNodes().map {
                it.config[SemanticsProperties.Text].first().text
            })

        // Index 1 is rec_1.wav's row. While it plays, only the other row still shows replay.
        compose.onAllNodesWithText("重放")[1].performClick()
        compose.waitForText("停止")
        assertEquals(1, compose.onAllNodesWithText("重放").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("停止")[0].performClick()
        compose.waitForText("重放")

        // The first delete icon sits on rec_2.wav's row, so only that file goes and the count
        // reads 1.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        show("已保存录音（1）")
        assertFalse(newer.exists())
        assertTrue(older.exists())
    }

    @Test
    fun queuedSamplesWaitForWifiAndUploadOnRequest() {
        savedWav()
        openRecord()
        analyzeSaved()
        show("待上传样本: 1")
        // After the analysis its sample is queued and held back, because the network isn't WiFi.
        show("非 WiFi 网络，样本稍后上传")

        val cm = app.context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marking the active network as WiFi through the ConnectivityManager shadow lets the
        // requested upload go ahead.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        click("上传样本")
        show("样本已上传 1/1")
        show("待上传样本: 0")
        val stats = runBlocking { app.repository().getStats().getOrThrow() }
        // The uploaded sample carries the session's fault type, so the stats list exactly one
        // fault entry, outer_race_fault.
        assertEquals("outer_race_fault", stats.faultStats?.single()?.faultType)
    }

    @Test
    fun theServerReportIsSavedToAFile() {
        savedWav()
        openRecord()
        analyzeSaved()
        click("报告")
        compose.waitForText("生成服务器报告")
        // The measurement location typed in the dialog is sent with the request and must appear in
        // the saved server_report_<id>.pdf in filesDir.
        compose.onNodeWithText("测量部位").performTextInput("电机驱动端")
        compose.onNodeWithText("生成").performClick()
        show("报告已保存", substring = true)
        val report = File(app.context.filesDir, "server_report_1.pdf")
        assertNotNull(report.takeIf { it.exists() })
        assertTrue(report.readText().contains("测量部位: 电机驱动端"))
    }
}
