/*
 * Drives the login and registration screens of MainActivity under Robolectric at a fixed phone
 * size. Input validation is checked on its own. The server-backed flows first point the app at the
 * rule's server through the settings screen, then check the messages the server returns or that
 * the dashboard opens.
 */
package com.galrovik.analysis.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrovik.analysis.MainActivity
import com.galrovik.analysis.StubServerRule
import com.galrovik.analysis.StubServerRule.Companion.PASSWORD
import com.galrovik.analysis.StubServerRule.Companion.PHONE
import com.galrovik.analysis.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Starts logged out, with the server URL still at its default: it is set in Settings first. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountScreensTest {
    private val app = StubServerRule(saveServerUrl = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs app outside compose, so the server and storage are ready before the activity
     * launches and are torn down after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Sets the server address in settings, then goes back. Waiting for the login title makes sure
     * the settings screen has closed before any field is filled.
     */
    private fun useStubServer() {
        compose.onNodeWithContentDescription("服务器设置").performClick()
        compose.onNodeWithText("服务器地址").performTextReplacement(app.serverUrl)
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("账号登录")
    }

    /**
     * performTextInput appends to what the field already holds.
     */
    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun startsOnTheLoginScreenWithSubmitOffForBadInput() {
        // Ten digits keep login disabled. The second fill appends one more digit, and only with
        // eleven digits is login enabled. No server is needed, since this is local validation.
        fill("手机号", "1380013800")
        fill("密码（至少 6 位）", PASSWORD)
        compose.onNodeWithText("登录").assertIsNotEnabled()
        fill("手机号", "0")
        compose.onNodeWithText("登录").assertIsEnabled()
    }

    @Test
    fun registerOpensTheDashboard() {
        useStubServer()
        compose.onNodeWithText("注册账号").performClick()
        fill("手机号", PHONE)
        fill("密码（至少 6 位）", PASSWORD)
        // Register stays disabled until the name is filled; the company field is optional.
        compose.onNodeWithText("注册并登录").assertIsNotEnabled()
        fill("姓名", "张工")
        fill("单位名称（选填）", "示例电厂")
        compose.onNodeWithText("注册并登录").performClick()
        compose.waitForText("快捷操作")
    }

    @Test
    fun registerWithATakenPhoneShowsTheServersMessage() {
        // The rule's logged-in repository is logged out, so the screen shows login while PHONE
        // already has an account, and registering it again gets the server's taken-phone message.
        runBlocking { app.loggedInRepository().logout() }
        useStubServer()
        compose.onNodeWithText("注册账号").performClick()
        fill("手机号", PHONE)
        fill("密码（至少 6 位）", "other12")
        fill("姓名", "李工")
        compose.onNodeWithText("注册并登录").performClick()
        compose.waitForText("该手机号已注册")
    }

    @Test
    fun loginShowsAWrongPasswordThenOpensTheDashboard() {
        runBlocking { app.loggedInRepository().logout() }
        useStubServer()
        fill("手机号", PHONE)
        fill("密码（至少 6 位）", "wrong12")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("手机号或密码错误")
        // Replacement, not input, so the wrong password is overwritten rather than extended.
        compose.onNodeWithText("密码（至少 6 位）").performTextReplacement(PASSWORD)
        compose.onNodeWithText("登录").performClick()
        // The dashboard's connection status appears only after a successful login.
        compose.waitForText("服务器已连接")
    }
}
