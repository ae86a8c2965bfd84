package com.galrovik.analysis.data.api

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 服务器推送通道：连接 {baseUrl}/ws/{deviceId}，每条消息解析为 [WSMessage] 交给 onMessage。
 */
class WebSocketClient(
    private val baseUrl: String,
    private val deviceId: String,
) {
    private val client = OkHttpClient()
    private val gson = Gson()
    private var webSocket: WebSocket? = null

    /** http(s):// 对应 ws(s)://。 */
    val url: String
        get() = baseUrl.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/ws/$deviceId"

    fun connect(onMessage: (WSMessage) -> Unit, onError: (Throwable) -> Unit = {}) {
        disconnect()
        // OkHttp accepts ws:// and wss:// and upgrades them itself.
        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { gson.fromJson(text, WSMessage::class.java) }
                    .onSuccess(onMessage)
                    .onFailure(onError)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                onError(t)
            }
        })
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
    }
}
