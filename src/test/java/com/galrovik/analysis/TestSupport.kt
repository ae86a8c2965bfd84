package com.galrovik.analysis

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.UsageManager
import com.galrovik.analysis.data.repository.BearingRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import stubs.StubServer

/** Starts the stand-in server for each test and clears what the app keeps between runs. */
abstract class StubServerTest {
    protected lateinit var server: StubServer
    protected lateinit var serverUrl: String
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server = StubServer()
        serverUrl = server.start()
        runBlocking {
            PrefsManager(context).clearAuth()
            UsageManager(context).resetUsage()
        }
    }

    @After
    fun stopServer() = server.stop()

    protected fun repository() = BearingRepository(context).apply { configure(serverUrl, "android_test") }

    /** A repository logged in as a freshly registered user. */
    protected fun loggedInRepository(phone: String = "13800138000") = repository().apply {
        runBlocking { register(phone, "secret1", "张工", "示例电厂").getOrThrow() }
    }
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
