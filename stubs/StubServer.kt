/*
 * Stand-in for the bearing analysis server, which can't be had here. A small working replacement
 * on okhttp3 mockwebserver's Dispatcher: the routes of BearingApiService and AuthApi that the app
 * and its tests call (all but "/" and GET /api/devices/{id}) plus the WebSocket /ws/{deviceId},
 * with users, tokens, devices, sessions and samples kept in memory.
 * The fault rule in analyze() (impulsive against steady samples, by kurtosis) stands in for the
 * real model. Tests start it in-process; standalone: mvn -B test-compile exec:java -Dexec.args=8080
 */
package stubs

import com.google.gson.Gson
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(var releasesFile: File = File("stubs/releases.json")) : Dispatcher() {
    private val gson = Gson()
    private val users = mutableMapOf<String, Map<String, String>>()
    private val tokens = mutableSetOf<String>()
    private val devices = mutableListOf<Map<String, Any?>>()
    private val sessions = mutableListOf<Map<String, Any?>>()
    private val samples = mutableListOf<Map<String, Any?>>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val server = MockWebServer()

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the base URL without a trailing '/'. */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString().trimEnd('/')
    }

    fun stop() = server.shutdown()

    /** WebSockets connected now. */
    val openSockets: Int get() = sockets.size

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, mapOf("detail" to "Bad request"))
        val path = url.encodedPath
        if (path == "/analyze/" || (path.startsWith("/api/") && !path.startsWith("/api/field-service/auth/"))) {
            val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
            if (token == null || token !in tokens) return json(401, mapOf("detail" to "未登录或登录已过期"))
        }
        val q = { name: String -> url.queryParameter(name).orEmpty() }
        val id = path.substringAfterLast('/').toIntOrNull()
        val post = request.method == "POST"
        return when {
            path == "/health" -> json(200, mapOf(
                "status" to "ok", "version" to VERSION, "timestamp" to now(), "database" to "memory",
                "total_devices" to devices.size, "total_sessions" to sessions.size))
            path == "/download/releases.json" ->
                if (releasesFile.isFile) MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(releasesFile.readText())
                else json(404, mapOf("detail" to "releases.json not found"))
            path.startsWith("/ws/") -> MockResponse().withWebSocketUpgrade(socketListener)
            path == "/api/field-service/auth/register" && post -> register(gson.fromJson(request.body.readUtf8(), Map::class.java))
            path == "/api/field-service/auth/login" && post -> login(gson.fromJson(request.body.readUtf8(), Map::class.java))
            path == "/api/devices" && post -> registerDevice(q("name"), q("model"), q("location"), q("bearing_type"))
            path == "/api/devices" -> json(200, devices.filter { q("status").isEmpty() || it["status"] == q("status") }
                .let { mapOf("devices" to it, "count" to it.size) })
            path == "/analyze/" && post -> analyze(request, q)
            path == "/api/sessions" -> listSessions(q("device_id").toIntOrNull(), q("fault_type"),
                q("limit").toIntOrNull() ?: 50, q("offset").toIntOrNull() ?: 0)
            path.startsWith("/api/sessions/") -> findSession(id)?.let { json(200, it) }
                ?: json(404, mapOf("detail" to "Session not found"))
            path == "/api/samples/upload" && post -> uploadSample(request, q)
            path == "/api/stats" -> json(200, stats())
            path == "/api/reports/generate" && post -> generateReport(parts(request))
            path.startsWith("/api/reports/") -> findSession(id)?.let {
                text(report(it, mapOf("fmt" to q("fmt"), "include_charts" to q("include_charts"))))
            } ?: json(404, mapOf("detail" to "Session not found"))
            else -> json(404, mapOf("detail" to "Not Found"))
        }
    }

    // ---------- auth ----------

    private fun register(body: Map<*, *>): MockResponse {
        val phone = body["phone"]?.toString().orEmpty().trim()
        val password = body["password"]?.toString().orEmpty()
        if (phone.isEmpty() || password.isEmpty()) return json(400, mapOf("success" to false, "message" to "手机号和密码不能为空"))
        if (phone in users) return json(409, mapOf("success" to false, "message" to "该手机号已注册"))
        val user = mapOf("phone" to phone, "password" to password, "name" to body["name"]?.toString().orEmpty(),
            "factoryName" to body["companyName"]?.toString().orEmpty(), "role" to "engineer")
        users[phone] = user
        return json(200, mapOf("success" to true, "message" to "注册成功", "data" to user - "password"))
    }

    private fun login(body: Map<*, *>): MockResponse {
        val user = users[body["phone"]?.toString().orEmpty().trim()]
        if (user == null || user["password"] != body["password"]) {
            return json(401, mapOf("success" to false, "message" to "手机号或密码错误"))
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return json(200, mapOf("success" to true, "message" to "登录成功", "data" to (user - "password") + ("token" to token)))
    }

    // ---------- devices, sessions, stats ----------

    private fun registerDevice(name: String, model: String, location: String, bearingType: String): MockResponse {
        if (name.isBlank()) return json(422, mapOf("detail" to "name is required"))
        val device = mapOf("device_id" to devices.size + 1, "name" to name, "model" to model, "location" to location,
            "bearing_type" to bearingType, "status" to "active", "created_at" to now())
        devices += device
        return json(200, mapOf("device_id" to device["device_id"], "success" to true))
    }

    private fun listSessions(deviceId: Int?, faultType: String, limit: Int, offset: Int): MockResponse {
        val found = sessions.filter { (deviceId == null || it["device_id"] == deviceId) && (faultType.isEmpty() || it["fault_type"] == faultType) }
            .sortedByDescending { it["session_id"] as Int }
        return json(200, mapOf("sessions" to found.drop(offset).take(limit), "count" to found.size))
    }

    private fun findSession(id: Int?) = sessions.find { it["session_id"] == id }

    private fun stats(): Map<String, Any?> {
        val normal = sessions.count { (it["fault_type"] as String).equals(NORMAL, ignoreCase = true) }
        val unknown = sessions.count { it["fault_type"] == UNKNOWN }
        return mapOf(
            "global" to mapOf("total_devices" to devices.size, "total_sessions" to sessions.size,
                "normal_count" to normal, "fault_count" to sessions.size - normal - unknown),
            "queue" to mapOf("samples" to samples.size),
            "fault_stats" to samples.groupingBy { it["fault_type"] }.eachCount()
                .map { (type, n) -> mapOf("fault_type" to type, "sample_count" to n) },
        )
    }

    // ---------- audio ----------

    private fun analyze(request: RecordedRequest, q: (String) -> String): MockResponse {
        val started = System.nanoTime()
        val file = parts(request)["file"] ?: return json(422, mapOf("detail" to "file is required"))
        val wav = Wav.parse(file.second) ?: return json(400, mapOf("detail" to "Not a 16-bit PCM WAV file"))
        val (faultType, confidence, kurtosis) = classify(wav.samples)
        val id = sessions.size + 1
        val report = "峭度 %.2f，峰值因子 %.2f，RMS %.4f：%s".format(kurtosis, wav.crest, wav.rms,
            when (faultType) { NORMAL -> "信号平稳"; UNKNOWN -> "信号过弱，无法判断"; else -> "存在冲击成分" })
        val session = mapOf(
            "session_id" to id, "device_id" to (q("device_id").toIntOrNull() ?: 0), "device_name" to q("device_name"),
            "factory_name" to q("factory"), "audio_path" to file.first, "audio_duration" to wav.duration,
            "sample_rate" to wav.sampleRate, "operator_id" to q("operator"), "fault_type" to faultType,
            "confidence_score" to confidence, "distance_metric" to kurtosis - 3.0,
            "analysis_duration_ms" to ((System.nanoTime() - started) / 1_000_000).toInt(),
            "created_at" to now(), "completed_at" to now(), "notes" to q("notes"), "report" to report,
        )
        sessions += session
        val message = gson.toJson(mapOf("type" to "analysis_result", "device_id" to session["device_id"].toString(),
            "fault_type" to faultType, "confidence" to confidence, "timestamp" to now(), "data" to mapOf("session_id" to id)))
        sockets.forEach { it.send(message) }
        return json(200, mapOf("success" to true, "factory" to q("factory")) + session.filterKeys { it in ANALYZE_KEYS })
    }

    /** Kurtosis of the samples: near 3 for steady noise or tones, far above for impacts. */
    private fun classify(x: DoubleArray): Triple<String, Double, Double> {
        val mean = x.average()
        val m2 = x.sumOf { (it - mean) * (it - mean) } / x.size
        if (x.isEmpty() || m2 < 1e-8) return Triple(UNKNOWN, 0.0, 0.0)
        val kurtosis = x.sumOf { Math.pow(it - mean, 4.0) } / x.size / (m2 * m2)
        return if (kurtosis > IMPULSIVE_KURTOSIS) {
            Triple("outer_race_fault", minOf(0.99, 0.6 + (kurtosis - IMPULSIVE_KURTOSIS) / 20), kurtosis)
        } else {
            Triple(NORMAL, minOf(0.99, 0.6 + (IMPULSIVE_KURTOSIS - kurtosis) / 10), kurtosis)
        }
    }

    private fun uploadSample(request: RecordedRequest, q: (String) -> String): MockResponse {
        val file = parts(request)["file"] ?: return json(422, mapOf("success" to false, "message" to "file is required"))
        val sample = mapOf("sample_id" to samples.size + 1, "file" to file.first, "bytes" to file.second.size,
            "device_name" to q("device_name"), "factory_name" to q("factory_name"), "operator" to q("operator"),
            "fault_type" to q("fault_type"), "notes" to q("notes"))
        samples += sample
        return json(200, mapOf("success" to true, "sample_id" to sample["sample_id"], "message" to "样本已接收"))
    }

    // ---------- reports ----------

    private fun generateReport(fields: Map<String, Pair<String?, ByteArray>>): MockResponse {
        val values = fields.mapValues { it.value.second.toString(Charsets.UTF_8) }
        val session = findSession(values["session_id"]?.toIntOrNull()) ?: return json(404, mapOf("detail" to "Session not found"))
        return text(report(session, values))
    }

    private fun report(s: Map<String, Any?>, fields: Map<String, String>) = buildString {
        appendLine("轴承状态分析报告 #${s["session_id"]}")
        appendLine("设备: ${fields["device_name"].orEmpty().ifEmpty { s["device_name"].toString() }}")
        appendLine("单位: ${fields["unit_name"].orEmpty().ifEmpty { s["factory_name"].toString() }}")
        appendLine("操作人员: ${fields["operator"].orEmpty().ifEmpty { s["operator_id"].toString() }}")
        fields["measurement_location"]?.let { appendLine("测量部位: $it") }
        appendLine("故障类型: ${s["fault_type"]}  置信度: ${s["confidence_score"]}")
        appendLine("音频: ${s["audio_duration"]} 秒, ${s["sample_rate"]} Hz")
        appendLine("分析: ${s["report"]}")
        fields["analysis_text"]?.takeIf { it.isNotBlank() }?.let { appendLine("说明: $it") }
        fields.filterKeys { it == "fmt" || it == "include_charts" }.forEach { (k, v) -> appendLine("$k: $v") }
    }

    // ---------- plumbing ----------

    /** The multipart parts by name: (file name, bytes). */
    private fun parts(request: RecordedRequest): Map<String, Pair<String?, ByteArray>> {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return emptyMap()
        val result = mutableMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                result[name] = fileName to part.body.readByteArray()
            }
        }
        return result
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun text(body: String) = MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body)

    private fun now() = Instant.now().toString()

    companion object {
        const val VERSION = "stub-1.0"
        const val NORMAL = "Normal"
        const val UNKNOWN = "unknown"
        const val IMPULSIVE_KURTOSIS = 6.0
        private val ANALYZE_KEYS = setOf("session_id", "device_id", "device_name", "fault_type", "confidence_score",
            "distance_metric", "audio_duration", "sample_rate", "report", "analysis_duration_ms")
    }
}

/** A 16-bit PCM WAV: the first channel's samples in [-1, 1]. */
class Wav(val sampleRate: Int, val samples: DoubleArray) {
    val duration: Double get() = samples.size.toDouble() / sampleRate
    val rms: Double get() = if (samples.isEmpty()) 0.0 else Math.sqrt(samples.sumOf { it * it } / samples.size)
    val crest: Double get() = if (rms == 0.0) 0.0 else samples.maxOf { Math.abs(it) } / rms

    companion object {
        fun parse(b: ByteArray): Wav? {
            fun int(at: Int, n: Int) = (0 until n).fold(0) { acc, i -> acc or ((b[at + i].toInt() and 0xFF) shl (8 * i)) }
            if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return null
            var channels = 0; var rate = 0; var bits = 0
            var at = 12
            while (at + 8 <= b.size) {
                val id = String(b, at, 4)
                val size = int(at + 4, 4)
                if (id == "fmt ") { channels = int(at + 10, 2); rate = int(at + 12, 4); bits = int(at + 22, 2) }
                if (id == "data") {
                    if (bits != 16 || channels < 1 || rate <= 0) return null
                    val end = minOf(b.size, at + 8 + size)
                    val frames = (end - at - 8) / (2 * channels)
                    return Wav(rate, DoubleArray(frames) { int(at + 8 + it * 2 * channels, 2).toShort() / 32768.0 })
                }
                at += 8 + size + (size and 1)
            }
            return null
        }
    }
}

fun main(args: Array<String>) {
    val url = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in analysis server on $url")
    Thread.currentThread().join()
}
