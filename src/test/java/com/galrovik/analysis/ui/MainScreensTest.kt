/*
 * Exercises the logged-in screens of MainActivity: dashboard figures, history leading to a detail
 * and its report file, logout, settings kept across a restart and a rotation, the connection test
 * and the update check. Data is created through the rule's repository and analyze helper rather
 * than the UI, and the screen is then refreshed or opened to show it. openSettings is the shared
 * entry point and waits for the dashboard before navigating.
 */
package com.galrovik.analysis.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrovik.analysis.MainActivity
import com.galrovik.analysis.StubServerRule
import com.galrovik.analysis.data.local.SessionHolder
import com.galrovik.analysis.samples
import com.galrovik.analysis.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Starts logged in, against the stand-in server. Robolectric's default screen here: a size
 * qualifier freezes a dialog that holds text fields (robolectric/robolectric#8460).
 */
@RunWith(AndroidJUnit4::class)
class MainScreensTest {
    private val app = StubServerRule(loggedIn = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Clicking before the dashboard is composed would find no Settings entry, so it waits for the
     * quick-actions heading first.
     */
    private fun openSettings() {
        compose.waitForText("快捷操作")
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("服务器地址")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun dashboardShowsTheServersFiguresAndTheLocalRowsAfterARefresh() {
        compose.waitForText("服务器已连接")
        val repo = app.repository()
        // Two devices and three analyses, one with impacts and two plain, give the expected
        // figures: 2 devices, 3 analyses, 2 normal, 1 abnormal.
        runBlocking { repo.registerDevice("1号泵"); repo.registerDevice("2号风机") }
        app.analyze(repo, 1, "1号泵", samples(impacts = true))
        app.analyze(repo, 2, "2号风机", samples())
        app.analyze(repo, 2, "2号风机", samples())

        // The data was added outside the UI, so only the refresh makes the dashboard fetch it.
        compose.onNodeWithContentDescription("刷新").performClick()
        // Value and label must sit in the same node, so a stray "2" elsewhere can't satisfy a
        // figure. Each figure gets up to 10 seconds to appear.
        listOf("2" to "设备", "3" to "分析", "2" to "正常", "1" to "异常").forEach { (value, label) ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(value) and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        }
        compose.onNodeWithText("服务器版本: stub-1.0").assertExists()
        compose.waitForText("1号泵")
        // The impacted pump's row carries the recheck conclusion.
        compose.onNodeWithText("建议人工复检").assertExists()
    }

    @Test
    fun historyOpensTheDetailWhoseReportDialogWritesAFile() {
        // The returned sessionId names both the history row and the detail title.
        val result = app.analyze(app.repository(), 1, "1号泵", samples(impacts = true))
        compose.onNodeWithText("历史记录").performClick()
        compose.waitForText("#${result.sessionId} 1号泵")
        compose.onNodeWithText("#${result.sessionId} 1号泵").performClick()
        compose.waitForText("分析详情 #${result.sessionId}")
        compose.waitForText("建议人工复检")

        compose.onNodeWithText("生成PDF报告").performClick()
        // Confirming the dialog writes report_<id>.txt in filesDir, and the file is read back to
        // check the device name and conclusion.
        compose.onNodeWithText("生成").performClick()
        compose.waitForText("✅ PDF报告已保存", substring = true)
        val report = File(app.context.filesDir, "report_${result.sessionId}.txt").readText()
        assertTrue(report, report.contains("设备名称: 1号泵") && report.contains("初筛结论: 建议人工复检"))

        // Back from the detail lands on history, not the dashboard, as the missing quick-actions
        // text confirms.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("#${result.sessionId} 1号泵")
        compose.onNodeWithText("快捷操作").assertDoesNotExist()
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        compose.onNodeWithContentDescription("退出登录").performClick()
        compose.waitForText("账号登录")
        // SessionHolder is process-wide, so logout must clear it as well as change the screen.
        assertFalse(SessionHolder.isLoggedIn)
    }

    @Test
    fun settingsAndTheSessionAreKeptAcrossARestart() {
        openSettings()
        compose.onNodeWithText("默认设备名称").performTextReplacement("3号电机")
        compose.onNodeWithText("操作人员").performTextReplacement("王工")
        // onNode needs exactly one toggleable node here. It is scrolled into view and flipped, and
        // the later assertIsOff shows it started on.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Lets the work started by the edits finish before the activity is closed.
        compose.waitForIdle()

        compose.activityRule.scenario.close()
        // With the activity closed and the in-memory session cleared, anything shown after the
        // relaunch must come from storage.
        SessionHolder.clear()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            compose.waitForText("3号电机")
            compose.onNodeWithText("王工").assertExists()
            compose.onNode(isToggleable()).assertIsOff()
        }
    }

    @Test
    fun turningThePhoneKeepsTheOpenScreen() {
        openSettings()
        // Adding the landscape qualifier causes a configuration change, and the assert checks that
        // the settings screen is still open afterwards.
        RuntimeEnvironment.setQualifiers("+land")
        compose.waitForIdle()
        compose.onNodeWithText("服务器地址").assertExists()
    }

    @Test
    fun testConnectionShowsSuccessOrTheFailure() {
        openSettings()
        compose.onNodeWithText("测试连接").performClick()
        compose.waitForText("✅ 连接成功！\n版本: stub-1.0", substring = true)
        // Another loopback port with nothing answering turns the same test into a failure message.
        compose.onNodeWithText("服务器地址").performTextReplacement("http://127.0.0.1:9")
        compose.onNodeWithText("测试连接").performClick()
        compose.waitForText("❌ 连接失败", substring = true)
    }

    @Test
    fun checkUpdateShowsTheNewReleaseThenUpToDate() {
        openSettings()
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitForText("发现新版本 2.5.0")
        // The relative apk path from the releases file is shown joined to the server URL.
        compose.onNodeWithText("下载地址: ${app.serverUrl}/download/bearing-analysis-2.5.0.apk").assertExists()
        compose.onNodeWithText("知道了").performClick()

        // The new releases file offers 2.4.3 with code 8, and the next check then reports no newer
        // version.
        app.server.releasesFile = File(app.context.filesDir, "releases.json").apply {
            writeText("""{"android":{"version":"2.4.3","version_code":8,"apk_url":"/a.apk"}}""")
        }
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitForText("已是最新版本")
    }
}
