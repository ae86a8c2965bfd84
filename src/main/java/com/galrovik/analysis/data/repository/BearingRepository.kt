/*
 * Gives the app one entry point for the analysis server's REST calls, its login session and the
 * local table of past analyses. Each network method goes through the lazily built Retrofit
 * services for the current baseUrl and runs inside apiCall, so it returns a Result on the IO
 * dispatcher and does not throw. configure() is the only way to change the address or deviceId,
 * and a change drops the cached services and socket so the next use rebuilds them. Login and
 * registration store the session through PrefsManager, and isLoggedIn and currentUser read it from
 * SessionHolder.
 */
package com.galrovik.analysis.data.repository

import android.content.Context
import android.util.Log
import com.galrovik.analysis.data.api.AnalyzeResponse
import com.galrovik.analysis.data.api.AuthApi
import com.galrovik.analysis.data.api.AuthInterceptor
import com.galrovik.analysis.data.api.AuthLoginRequest
import com.galrovik.analysis.data.api.AuthRegisterRequest
import com.galrovik.analysis.data.api.AuthUser
import com.galrovik.analysis.data.api.BearingApiService
import com.galrovik.analysis.data.api.DeviceResponse
import com.galrovik.analysis.data.api.HealthResponse
import com.galrovik.analysis.data.api.SampleUploadResponse
import com.galrovik.analysis.data.api.SessionResponse
import com.galrovik.analysis.data.api.StatsResponse
import com.galrovik.analysis.data.api.UpdateInfo
import com.galrovik.analysis.data.api.WebSocketClient
import com.galrovik.analysis.data.api.extractApiErrorMessage
import com.galrovik.analysis.data.api.resolveUpdate
import com.galrovik.analysis.data.local.AnalysisDao
import com.galrovik.analysis.data.local.AnalysisEntity
import com.galrovik.analysis.data.local.AppDatabase
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.SessionHolder
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 数据仓库 —— 统一管理 API 调用和本地数据库
 */
class BearingRepository(private val context: Context) {

    companion object {
        private const val TAG = "BearingRepository"
        /**
         * Seconds, applied to the connect, read and write timeouts alike in buildClient.
         */
        private const val DEFAULT_TIMEOUT = 30L
    }

    /**
     * Stored without a trailing slash and changed only by configure(); retrofit() adds the slash
     * back, and checkUpdate passes this value on to resolveUpdate.
     */
    var baseUrl: String = "https://api.example"
        private set
    /**
     * This string id is passed only to WebSocketClient; the API methods below take their own Int
     * device ids.
     */
    var deviceId: String = "android_001"
        private set

    /**
     * Null means the next read of api builds a service for the current baseUrl; configure() resets
     * it to null when the address changes.
     */
    private var apiService: BearingApiService? = null
    private val database: AppDatabase by lazy { AppDatabase.getInstance() }
    private val dao: AnalysisDao by lazy { database.analysisDao() }
    private val authPrefs: PrefsManager by lazy { PrefsManager(context) }
    private var _authApi: AuthApi? = null

    suspend fun restoreSession() {
        authPrefs.restoreAuth()
    }

    fun isLoggedIn(): Boolean = SessionHolder.isLoggedIn

    fun currentUser(): AuthUser? = SessionHolder.user

    /**
     * 配置服务器地址和设备ID
     */
    fun configure(serverUrl: String, deviceId: String) {
        // trimEnd removes every trailing slash, so "…/api//" and "…/api" count as the same address
        // and keep the cached services.
        val normalizedUrl = serverUrl.trimEnd('/')
        // The cached Retrofit services and socket are bound to the old address, so they are
        // dropped only when the address really changes. The socket is also bound to the deviceId,
        // so a new deviceId drops it too.
        if (normalizedUrl != baseUrl) {
            baseUrl = normalizedUrl
            apiService = null
            _authApi = null
            wsClient?.disconnect()
            wsClient = null
        } else if (deviceId != this.deviceId) {
            wsClient?.disconnect()
            wsClient = null
        }
        // Assigned in every branch, so the next socket created by getWebSocket uses it even when
        // nothing was dropped.
        this.deviceId = deviceId
    }

    private val api: BearingApiService
        get() = apiService ?: retrofit().create(BearingApiService::class.java).also { apiService = it }

    /**
     * Builds a fresh OkHttpClient and Retrofit on each call; api and authApi cache their results,
     * so this runs about once per service per address.
     */
    private fun retrofit(): Retrofit {
        return Retrofit.Builder()
            // configure() trims the slash that Retrofit needs when the address has a path.
            .baseUrl("$baseUrl/")
            .client(buildClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * OkHttp runs interceptors in the order they are added, so the logger sees each request after
     * AuthInterceptor has handled it.
     */
    private fun buildClient(): OkHttpClient {
        // 只记录请求行与状态，避免密码和 Token 写入日志
        val logging = HttpLoggingInterceptor { Log.d(TAG, it) }.apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        return OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(logging)
            .build()
    }

    // ========== API 调用 ==========

    suspend fun checkHealth(): Result<HealthResponse> = apiCall {
        // A successful status with an empty body fails on the !! with a NullPointerException,
        // which apiCall returns as a failed Result.
        val resp = api.health()
        if (resp.isSuccessful) resp.body()!!
        else throw Exception("Health check failed: ${resp.code()}")
    }

    suspend fun listDevices(): Result<List<DeviceResponse>> = apiCall {
        // The status is not checked here, and Retrofit gives a null body for a non-2xx reply, so a
        // server error gives a successful empty list; only exceptions become failures.
        api.listDevices().body()?.devices ?: emptyList()
    }

    suspend fun registerDevice(
        name: String,
        model: String = "",
        location: String = ""
    ): Result<Int> = apiCall {
        val resp = api.registerDevice(name, model, location)
        if (resp.isSuccessful) resp.body()!!.deviceId
        else throw Exception("Register failed: ${resp.code()}")
    }

    suspend fun analyzeAudio(
        audioFile: File,
        deviceId: Int = 0,
        deviceName: String = "",
        factory: String = "",
        operator: String = "",
        notes: String = ""
    ): Result<AnalyzeResponse> = apiCall {
        // The media type is always audio/wav whatever the file holds, and the file is read when
        // the request is sent, so it must still exist then.
        val requestBody = RequestBody.create("audio/wav".toMediaTypeOrNull(), audioFile)
        // The multipart field is named "file" and carries the local file name as its filename.
        val filePart = MultipartBody.Part.createFormData("file", audioFile.name, requestBody)

        val response = api.analyzeAudio(
            filePart,
            deviceId,
            deviceName,
            factory,
            operator,
            notes
        )

        if (response.isSuccessful) {
            response.body()!!
        } else {
            throw Exception("Analysis failed: ${response.code()}")
        }
    }

    suspend fun listSessions(
        deviceId: Int? = null,
        limit: Int = 50
    ): Result<List<SessionResponse>> = apiCall {
        // As with listDevices, an error status gives an empty list rather than a failure.
        api.listSessions(deviceId, limit = limit).body()?.sessions ?: emptyList()
    }

    suspend fun getSession(sessionId: Int): Result<SessionResponse> = apiCall {
        val resp = api.getSession(sessionId)
        // Every non-2xx status gives the same "Session not found" message, with no status code.
        if (resp.isSuccessful) resp.body()!!
        else throw Exception("Session not found")
    }

    suspend fun getStats(): Result<StatsResponse> = apiCall {
        val resp = api.getStats()
        if (resp.isSuccessful) resp.body()!!
        else throw Exception("Stats unavailable")
    }

    suspend fun downloadReport(sessionId: Int, format: String = "pdf"): Result<ByteArray> = apiCall {
        val resp = api.downloadReport(sessionId, format)
        // bytes() reads the whole report into memory before it is returned.
        if (resp.isSuccessful) resp.body()!!.bytes()
        else throw Exception("Report download failed")
    }

    /**
     * 生成报告
     * @param sessionId 分析会话ID
     * @param deviceName 设备名称
     * @param measurementLocation 测点位置
     * @param unitName 单位名称
     * @param operator 操作人
     * @param analysisText 用户分析文字说明（可选）
     * @param fmt 报告格式，默认 "chinese_pdf"
     */
    suspend fun generateReport(
        sessionId: Int,
        deviceName: String = "",
        measurementLocation: String = "",
        unitName: String = "",
        operator: String = "",
        analysisText: String = "",
        fmt: String = "chinese_pdf"
    ): Result<ByteArray> = apiCall {
        // Every form field goes as a text/plain part; the session id is sent as its decimal text,
        // so 42 is sent as "42".
        fun String.toRb() = toRequestBody("text/plain".toMediaTypeOrNull())
        val resp = api.generateReport(
            sessionId = sessionId.toString().toRb(),
            deviceName = deviceName.toRb(),
            measurementLocation = measurementLocation.toRb(),
            unitName = unitName.toRb(),
            operator = operator.toRb(),
            analysisText = analysisText.toRb(),
            fmt = fmt.toRb()
        )
        if (resp.isSuccessful) resp.body()!!.bytes()
        else throw Exception("Report generation failed: ${resp.code()}")
    }

    suspend fun uploadSample(
        audioFile: File,
        deviceName: String = "",
        factoryName: String = "",
        operator: String = "",
        faultType: String = "",
        notes: String = ""
    ): Result<SampleUploadResponse> = apiCall {
        val requestBody = RequestBody.create("audio/wav".toMediaTypeOrNull(), audioFile)
        val filePart = MultipartBody.Part.createFormData("file", audioFile.name, requestBody)

        val response = api.uploadSample(
            filePart,
            deviceName,
            factoryName,
            operator,
            faultType,
            notes
        )

        if (response.isSuccessful) {
            response.body()!!
        } else {
            throw Exception("Upload failed: ${response.code()}")
        }
    }

    // ========== 本地数据库 ==========

    suspend fun saveAnalysisLocally(result: AnalyzeResponse, audioPath: String = ""): Long =
        withContext(Dispatchers.IO) {
            // Every row written here is marked synced, and the Long from dao.insert is returned to
            // the caller unchanged.
            dao.insert(
                AnalysisEntity(
                    deviceId = result.deviceId,
                    sessionId = result.sessionId,
                    deviceName = result.deviceName,
                    faultType = result.faultType,
                    confidenceScore = result.confidenceScore,
                    audioDuration = result.audioDuration,
                    reportText = result.report,
                    synced = true,
                    localAudioPath = audioPath,
                )
            )
        }

    suspend fun getLocalHistory(): List<AnalysisEntity> = withContext(Dispatchers.IO) {
        dao.getAll()
    }

    suspend fun getLocalHistoryByDevice(deviceId: Int): List<AnalysisEntity> =
        withContext(Dispatchers.IO) { dao.getByDevice(deviceId) }

    suspend fun getLocalAnalysis(sessionId: Int): AnalysisEntity? =
        withContext(Dispatchers.IO) { dao.getBySessionId(sessionId) }

    // ========== Auth ==========

    private fun authApi(): AuthApi {
        // Same caching as api, but in its own field with its own client; configure() clears both
        // when the address changes.
        return _authApi ?: retrofit().create(AuthApi::class.java).also { _authApi = it }
    }

    /**
     * 登录：成功后保存用户信息与 Token。
     */
    suspend fun login(phone: String, password: String): Result<AuthUser> = apiCall {
        val resp = authApi().login(AuthLoginRequest(phone.trim(), password))
        val body = resp.body()
        // Any one of these four conditions fails the login, including an HTTP 200 whose body has
        // success false or no data.
        if (!resp.isSuccessful || body == null || !body.success || body.data == null) {
            val fallbackMsg = "登录失败（HTTP ${resp.code()}）"
            // The message is the body's non-blank errorMessage if there is one; otherwise it comes
            // from extractApiErrorMessage on the error body, with fallbackMsg given as the
            // fallback, e.g. "登录失败（HTTP 401）".
            val msg = when {
                body != null -> body.errorMessage?.takeIf { it.isNotBlank() }
                    ?: extractApiErrorMessage(resp.errorBody()?.string(), fallbackMsg)
                else -> extractApiErrorMessage(resp.errorBody()?.string(), fallbackMsg)
            }
            throw Exception(msg)
        }
        val user = body.data
        // A blank token fails the login even when the server reported success, and nothing is
        // saved before this check passes.
        val token = user.token.takeIf { it.isNotBlank() }
            ?: throw Exception("登录成功但响应缺少 token，请核对后端契约")
        // 持久化用户会话
        authPrefs.saveAuth(user, token)
        user
    }

    /**
     * 注册新账号。
     */
    suspend fun register(
        phone: String,
        password: String,
        name: String,
        companyName: String
    ): Result<AuthUser> = apiCall {
        // The trimmed phone is used both for registering and for the follow-up login, so the two
        // calls name the same account.
        val normalizedPhone = phone.trim()

        val response = authApi().register(
            AuthRegisterRequest(
                normalizedPhone,
                password,
                name,
                companyName
            )
        )

        val body = response.body()
        if (!response.isSuccessful || body == null || !body.success || body.data == null) {
            val httpMessage = "注册失败（HTTP ${response.code()}）"
            val message = body?.errorMessage?.takeIf { it.isNotBlank() }
                ?: extractApiErrorMessage(response.errorBody()?.string(), httpMessage)
            throw Exception(message)
        }

        // The check above already rejects a null body.data, so this line only narrows the type.
        var user = body.data ?: throw IllegalArgumentException("注册接口返回成功但缺少用户数据")
        // Registration may succeed without a token; in that case a single login with the same
        // phone and password is tried to obtain one.
        if (user.token.isNullOrBlank()) {
            // Registration gave no token; log in once to obtain one.
            val loginResponse = authApi().login(AuthLoginRequest(normalizedPhone, password))
            val loginBody = loginResponse.body()
            val loginUser = loginBody?.data
            // The user is replaced only when that login returns a non-blank token; a failed login
            // is not reported here and instead ends in the error thrown below.
            if (!loginUser?.token.isNullOrBlank()) {
                user = loginUser!!
            }
        }

        val token = user.token
        if (token.isNullOrBlank()) {
            throw Exception("注册成功但未获得登录凭证，请稍后重试或联系管理员")
        }

        authPrefs.saveAuth(user, token)
        user
    }

    suspend fun logout() {
        // Only the stored session is cleared; no request is sent to the server.
        authPrefs.clearAuth()
    }

    /**
     * 检查更新：获取发布信息并与当前版本比对。
     */
    suspend fun checkUpdate(currentVersion: String, currentCode: Int): Result<UpdateInfo?> = apiCall {
        // Releases come from the main service on the same baseUrl, not from the auth service.
        val resp = api.getReleases()
        if (!resp.isSuccessful) throw Exception("检查更新失败（HTTP ${resp.code()}），请稍后重试")
        val body = resp.body() ?: throw Exception("更新信息为空，请稍后重试")
        // resolveUpdate may return null, so the Result can be a success holding no UpdateInfo.
        body.resolveUpdate(currentVersion, currentCode, baseUrl)
    }

    // ========== 工具方法 ==========

    private suspend fun <T> apiCall(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        // Any Exception thrown by the block, including the ones built from HTTP status codes
        // above, becomes Result.failure, and only its message is logged.
        try {
            Result.success(block())
        } catch (e: Exception) {
            Log.e(TAG, "API call failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Created lazily by getWebSocket and cleared by configure() when the address or deviceId
     * changes.
     */
    private var wsClient: WebSocketClient? = null

    fun getWebSocket(): WebSocketClient {
        // Created on first use with the current address and deviceId. configure() disconnects it
        // and clears it only when the address or the deviceId changes.
        return wsClient ?: WebSocketClient(baseUrl, deviceId).also { wsClient = it }
    }
}
