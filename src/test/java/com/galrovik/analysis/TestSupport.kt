package com.galrovik.analysis

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.galrovik.analysis.data.local.AppDatabase
import androidx.datastore.preferences.core.edit
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.getDataStore
import com.galrovik.analysis.data.local.UsageManager
import com.galrovik.analysis.data.repository.BearingRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.rules.ExternalResource
import stubs.StubServer

/**
 * Starts the stand-in server for each test and clears what the app keeps between runs (settings,
 * session, usage, local rows). With
 * [saveServerUrl] the app's settings already point at the server; with [loggedIn] a user is
 * registered (and so logged in) before the app starts.
 */
class StubServerRule(private val saveServerUrl: Boolean = true, private val loggedIn: Boolean = false) : ExternalResource() {
    lateinit var server: StubServer
    lateinit var serverUrl: String
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = StubServer()
        serverUrl = server.start()
        runBlocking {
            context.getDataStore().edit { it.clear() }
            val prefs = PrefsManager(context)
            prefs.clearAuth()
            prefs.saveServerUrl(if (saveServerUrl) serverUrl else "https://analysis-server.example")
            UsageManager(context).resetUsage()
            withContext(Dispatchers.IO) { AppDatabase.getInstance().clearAllTables() }
        }
        if (loggedIn) loggedInRepository()
    }

    override fun after() = server.stop()

    fun repository() = BearingRepository(context).apply { configure(serverUrl, "android_test") }

    /** A repository logged in as a freshly registered user. */
    fun loggedInRepository(phone: String = PHONE) = repository().apply {
        runBlocking { register(phone, PASSWORD, "张工", "示例电厂").getOrThrow() }
    }

    /** Sends a WAV made from [pcm] for analysis and keeps the result locally, as the app does. */
    fun analyze(repo: BearingRepository, deviceId: Int, deviceName: String, pcm: ShortArray) = runBlocking {
        val wav = writeWav(File(context.filesDir, "seed_${System.nanoTime()}.wav"), pcm)
        repo.analyzeAudio(wav, deviceId, deviceName, "示例电厂", "张工", "").getOrThrow()
            .also { repo.saveAnalysisLocally(it, wav.path) }
    }

    companion object {
        const val PHONE = "13800138000"
        const val PASSWORD = "secret1"
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** 16-bit mono PCM samples: steady tone, or the tone with sharp periodic impacts. */
fun samples(rate: Int = 16_000, seconds: Double = 1.0, impacts: Boolean = false): ShortArray =
    ShortArray((rate * seconds).toInt()) { i ->
        val tone = 3000 * Math.sin(2 * Math.PI * 440 * i / rate)
        (if (impacts && i % 1600 < 8) 30000.0 else tone).toInt().toShort()
    }

fun writeWav(file: File, pcm: ShortArray, rate: Int = 16_000): File {
    val b = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVEfmt ".toByteArray())
    b.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(pcm.size * 2)
    pcm.forEach { b.putShort(it) }
    file.writeBytes(b.array())
    return file
}
