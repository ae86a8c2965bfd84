/*
 * Declares the Retrofit calls to the analysis server as suspend functions that each return a
 * Response, so a non-2xx status arrives as a value to check rather than an exception. Recording
 * analysis and sample upload send the file as a multipart part with metadata in the query string,
 * while report generation sends every field as its own multipart RequestBody. Session listing
 * pages by limit and offset, starting at 0 with 50 items. Report download and generation return a
 * raw ResponseBody that the caller must read and close.
 */
package com.galrovik.analysis.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it against the host root and drops any path
 * segment in the base URL. Retrofit leaves null query values out of the URL, so listSessions sends
 * device_id or fault_type only when they are non-null, whereas the empty-string defaults of
 * registerDevice and listDevices are still sent as empty parameters; for example, listDevices()
 * requests /api/devices?status= with an empty status. analyzeAudio always sends device_id, 0 when
 * omitted. getReleases adds Cache-Control: no-cache so caches revalidate the releases file instead
 * of serving a stored copy.
 */
interface BearingApiService {
    
    // ==================== 分析 ====================
    
    /**
     * 上传录音进行分析
     */
    @Multipart
    @POST("/analyze/")
    suspend fun analyzeAudio(
        @Part file: MultipartBody.Part,
        @Query("device_id") deviceId: Int = 0,
        @Query("device_name") deviceName: String = "",
        @Query("factory") factory: String = "",
        @Query("operator") operator: String = "",
        @Query("notes") notes: String = ""
    ): Response<AnalyzeResponse>
    
    // ==================== 样本 ====================
    
    /**
     * 上传录音样本
     */
    @Multipart
    @POST("/api/samples/upload")
    suspend fun uploadSample(
        @Part file: MultipartBody.Part,
        @Query("device_name") deviceName: String = "",
        @Query("factory_name") factoryName: String = "",
        @Query("operator") operator: String = "",
        @Query("fault_type") faultType: String = "",
        @Query("notes") notes: String = ""
    ): Response<SampleUploadResponse>
    
    // ==================== 会话 ====================
    
    /**
     * 获取会话列表（分页）
     */
    @GET("/api/sessions")
    suspend fun listSessions(
        @Query("device_id") deviceId: Int? = null,
        @Query("fault_type") faultType: String? = null,
        @Query("limit") limit: Int = 50,
        @Query("offset") offset: Int = 0
    ): Response<SessionListResponse>
    
    /**
     * 获取单个会话详情
     */
    @GET("/api/sessions/{id}")
    suspend fun getSession(
        @Path("id") sessionId: Int
    ): Response<SessionResponse>
    
    // ==================== 设备 ====================
    
    /**
     * 注册新设备
     */
    @POST("/api/devices")
    suspend fun registerDevice(
        @Query("name") name: String,
        @Query("model") model: String? = "",
        @Query("location") location: String? = "",
        @Query("bearing_type") bearingType: String? = ""
    ): Response<DeviceRegisterResponse>
    
    /**
     * 获取设备列表
     */
    @GET("/api/devices")
    suspend fun listDevices(
        @Query("status") status: String? = ""
    ): Response<DeviceListResponse>
    
    /**
     * 获取单个设备信息
     */
    @GET("/api/devices/{id}")
    suspend fun getDevice(
        @Path("id") deviceId: Int
    ): Response<DeviceResponse>
    
    // ==================== 报告 ====================
    
    /**
     * 下载会话报告
     */
    @GET("/api/reports/{session_id}")
    suspend fun downloadReport(
        @Path("session_id") sessionId: Int,
        @Query("fmt") format: String = "pdf",
        @Query("include_charts") includeCharts: Boolean = true
    ): Response<okhttp3.ResponseBody>
    
    // ==================== 报告生成 ====================
    
    /**
     * 生成诊断报告
     *
     * @param sessionId 会话ID
     * @param deviceName 设备名称
     * @param measurementLocation 测量位置
     * @param unitName 工厂/单位名称
     * @param operator 操作员
     * @param analysisText 分析文本摘要
     * @param fmt 报告格式
     * @return 报告内容
     */
    @Multipart
    @POST("/api/reports/generate")
    suspend fun generateReport(
        @Part("session_id") sessionId: RequestBody,
        @Part("device_name") deviceName: RequestBody,
        @Part("measurement_location") measurementLocation: RequestBody,
        @Part("unit_name") unitName: RequestBody,
        @Part("operator") operator: RequestBody,
        @Part("analysis_text") analysisText: RequestBody,
        @Part("fmt") fmt: RequestBody
    ): Response<ResponseBody>
    
    // ==================== 系统 ====================
    
    /**
     * 健康检查
     */
    @GET("/health")
    suspend fun health(): Response<HealthResponse>
    
    /**
     * 获取系统统计
     */
    @GET("/api/stats")
    suspend fun getStats(): Response<StatsResponse>
    
    /**
     * 根路径
     */
    @GET("/")
    suspend fun root(): Response<Map<String, Any>>
    
    // ==================== App 版本 ====================
    
    /**
     * 获取 App 版本发布信息
     */
    @GET("/download/releases.json")
    @Headers("Cache-Control: no-cache")
    suspend fun getReleases(): Response<ReleasesInfo>
}
