/*
 * Records microphone audio to WAV files, plays them back, sends them for analysis and requests
 * server reports, all through one immutable RecordUiState published as a StateFlow. Recording runs
 * on two coroutines: an IO task loops reading PCM into the file until stopRecording clears the
 * volatile isRecording flag, and a main-scope coroutine waits for that task and moves the state to
 * PREVIEW or ERROR. Playback keeps one MediaPlayer plus a progress-polling job, and stopPlayback
 * tears both down; every recording, delete and upload path calls it first. Analysis results raise
 * the usage count, are stored locally and are queued as training samples, which autoSync then
 * uploads.
 */
package com.galrovik.analysis.ui.record

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galrovik.analysis.data.local.PrefsManager
import com.galrovik.analysis.data.local.UsageManager
import com.galrovik.analysis.data.repository.BearingRepository
import com.galrovik.analysis.network.SampleUploader
import com.galrovik.analysis.ui.common.ConclusionText
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 录音分析 ViewModel：录音（WAV）、回放、上传分析、样本队列与服务器报告。
 */
class RecordViewModel(
    private val context: Context,
    private val repository: BearingRepository,
) : ViewModel() {

    companion object {
        /**
         * Used for the recorder, the WAV header rates and every samples-to-milliseconds
         * conversion: 16,000 samples make 1,000 ms.
         */
        const val SAMPLE_RATE = 16_000
        private const val MIN_DURATION_MS = 2_000L
        /** RMS (满量程为 1) 低于此值视为无声。 */
        private const val SILENCE_RMS = 0.001
    }

    /**
     * Helpers built from the same context; sampleUploader shares the repository passed in.
     */
    private val prefsManager = PrefsManager(context)
    private val usageManager = UsageManager(context)
    private val sampleUploader = SampleUploader(context, repository)

    private val _uiState = MutableStateFlow(RecordUiState())
    val uiState: StateFlow<RecordUiState> = _uiState.asStateFlow()

    /**
     * Defaults until loadSettings has finished reading the stored settings.
     */
    private var autoSync = true
    private var reportFormat = "pdf"
    /**
     * Last stored device name, used to tell whether the user has since typed a different name on
     * this screen.
     */
    private var defaultDeviceName = ""

    /**
     * Written on the main thread and read by the IO write loop, so it must be volatile for the
     * loop to see a stop.
     */
    @Volatile private var isRecording = false
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    private var analysisJob: Job? = null

    /**
     * Re-evaluated on each access and creates the folder if needed, so callers never see a missing
     * directory.
     */
    private val recordingsDir: File
        get() = File(context.filesDir, "recordings").apply { mkdirs() }

    init {
        // Failures from listDevices are ignored: only a success touches the device list.
        viewModelScope.launch {
            refreshUsage()
            refreshFiles()
            repository.listDevices().onSuccess { devices -> _uiState.update { it.copy(devices = devices) } }
        }
    }

    /** Called each time the record screen opens; a device name the user changed here stays. */
    fun loadSettings() {
        viewModelScope.launch {
            val settings = prefsManager.loadSettings()
            autoSync = settings.autoSync
            reportFormat = settings.reportFormat
            _uiState.update {
                it.copy(operator = settings.operatorName,
                    deviceName = if (it.deviceName == defaultDeviceName) settings.deviceName else it.deviceName)
            }
            // Updated after the comparison above, so the check uses the previous stored name.
            defaultDeviceName = settings.deviceName
        }
    }

    // ---------- 录音 ----------

    @SuppressLint("MissingPermission")
    fun startRecording() {
        // A second tap while recording does nothing.
        if (isRecording) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _uiState.update { it.copy(error = "未获得录音权限，请在系统设置中允许麦克风") }
            return
        }
        // Releases any player before the microphone is opened.
        stopPlayback()
        // The buffer is at least 4096 bytes even when the platform minimum is smaller.
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            4096,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize,
        )
        // Initialization failure is reported without changing recordingState and without creating
        // a file.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            _uiState.update { it.copy(error = "录音设备初始化失败") }
            return
        }
        val file = File(recordingsDir, "rec_${System.currentTimeMillis()}.wav")
        // Set before the IO task starts so its while loop runs at least once.
        isRecording = true
        recorder.startRecording()
        _uiState.update {
            it.copy(
                recordingState = RecordingState.RECORDING, recordingDuration = 0L, audioFile = null,
                audioQuality = null, analysisResult = null, error = null, uploadResult = null,
            )
        }
        // The finally block stops and releases the recorder whether writeWav returns or throws.
        val task = viewModelScope.async(Dispatchers.IO) {
            try {
                // bufferSize is in bytes and each 16-bit sample takes two, e.g. 4096 bytes gives a
                // 2048-sample read buffer.
                writeWav(recorder, file, bufferSize / 2)
            } finally {
                recorder.stop()
                recorder.release()
            }
        }
        viewModelScope.launch {
            // Any exception from the IO task, including a negative read count, ends in the ERROR
            // state with its message.
            val quality = runCatching { task.await() }.getOrElse { e ->
                _uiState.update { it.copy(recordingState = RecordingState.ERROR, error = "录音失败: ${e.message}") }
                return@launch
            }
            _uiState.update { it.copy(recordingState = RecordingState.PREVIEW, audioFile = file, audioQuality = quality) }
            refreshFiles()
        }
    }

    fun stopRecording() {
        // The read loop ends, finishes the WAV header and hands back the quality.
        isRecording = false
    }

    /** PCM 16-bit mono, 先占位 44 字节头，结束时按实际长度写入。 */
    private fun writeWav(recorder: AudioRecord, file: File, bufferSamples: Int): AudioQuality {
        // Counters for the duration and RMS, both kept over every sample written.
        var samples = 0L
        var sumSquares = 0.0
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            // Reserves the header; the real sizes are known only after the loop ends.
            out.write(ByteArray(44))
            val buffer = ShortArray(bufferSamples)
            val bytes = ByteBuffer.allocate(bufferSamples * 2).order(ByteOrder.LITTLE_ENDIAN)
            while (isRecording) {
                val n = recorder.read(buffer, 0, buffer.size)
                // A negative count is an AudioRecord error code, and the throw ends recording.
                if (n < 0) throw IllegalStateException("AudioRecord.read: $n")
                bytes.clear()
                for (i in 0 until n) {
                    bytes.putShort(buffer[i])
                    // Squares accumulate as Double so long recordings cannot overflow an integer
                    // sum.
                    sumSquares += buffer[i].toDouble() * buffer[i]
                }
                out.write(bytes.array(), 0, n * 2)
                samples += n
                // Duration in ms from samples, e.g. 24,000 samples gives 1,500 ms.
                _uiState.update { it.copy(recordingDuration = samples * 1000 / SAMPLE_RATE) }
            }
            out.seek(0)
            // Goes back and overwrites the zero placeholder with sizes for the bytes actually
            // written.
            out.write(wavHeader(samples * 2))
        }
        return audioQuality(samples, sumSquares)
    }

    /**
     * Fixed 44-byte PCM header: mono, 16-bit, byte rate SAMPLE_RATE × 2 = 32,000, block align 2.
     * Example: 1 s of audio is 64,000 data bytes and a RIFF size of 64,036.
     */
    private fun wavHeader(dataBytes: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes.toInt())
            .array()

    private fun audioQuality(samples: Long, sumSquares: Double): AudioQuality {
        val durationMs = samples * 1000 / SAMPLE_RATE
        // Root mean square divided by 32768 to map onto 0–1 full scale; zero samples give 0.0 and
        // so count as silent.
        val rms = if (samples > 0) sqrt(sumSquares / samples) / 32768.0 else 0.0
        val isSilent = rms < SILENCE_RMS
        // Length is checked before silence, so a short silent clip gets the "too short" message.
        val message = when {
            durationMs < MIN_DURATION_MS -> "录音过短，请至少录制 ${MIN_DURATION_MS / 1000} 秒"
            isSilent -> "录音几乎无声，请将手机靠近轴承后重录"
            else -> "录音质量良好"
        }
        // Usable only when both checks pass, e.g. 32,000 samples (2,000 ms) with RMS 0.05 is good.
        return AudioQuality(durationMs >= MIN_DURATION_MS && !isSilent, durationMs, isSilent, rms, message)
    }

    // ---------- 回放 ----------

    fun playAudio() {
        _uiState.value.audioFile?.let { play(it) }
    }

    fun playSavedRecording(file: File) = play(file)

    private fun play(file: File) {
        // Only one player exists at a time; the previous one is released first.
        stopPlayback()
        val player = MediaPlayer()
        try {
            player.setDataSource(file.absolutePath)
            player.prepare()
        } catch (e: Exception) {
            // A failed prepare releases the player without touching isPlaying or the progress job.
            player.release()
            _uiState.update { it.copy(error = "播放失败: ${e.message}") }
            return
        }
        // On natural completion the same teardown runs as for a manual stop.
        player.setOnCompletionListener { stopPlayback() }
        player.start()
        mediaPlayer = player
        _uiState.update { it.copy(isPlaying = true, playingFilePath = file.absolutePath, playbackProgress = 0f, error = null) }
        // Polls every 100 ms as a 0–1 fraction until stopPlayback cancels the job; a zero or
        // unknown duration shows 0.
        progressJob = viewModelScope.launch {
            while (true) {
                val duration = player.duration
                _uiState.update { it.copy(playbackProgress = if (duration > 0) player.currentPosition.toFloat() / duration else 0f) }
                delay(100)
            }
        }
    }

    fun stopPlayback() {
        progressJob?.cancel()
        progressJob = null
        mediaPlayer?.let {
            // stop is called only while playing; release runs either way.
            if (it.isPlaying) it.stop()
            it.release()
        }
        mediaPlayer = null
        _uiState.update { it.copy(isPlaying = false, playingFilePath = "", playbackProgress = 0f) }
    }

    // ---------- 录音文件 ----------

    fun deleteCurrentRecording() {
        _uiState.value.audioFile?.let { deleteSavedRecording(it) }
    }

    fun deleteSavedRecording(file: File) {
        // Stops the player first when it is playing this file, so the file is not deleted under
        // it.
        if (_uiState.value.playingFilePath == file.absolutePath) stopPlayback()
        file.delete()
        // If the deleted file is the current preview, the screen goes back to IDLE.
        if (_uiState.value.audioFile == file) clearRecording()
        refreshFiles()
    }

    fun clearRecording() {
        _uiState.update {
            it.copy(
                recordingState = RecordingState.IDLE, recordingDuration = 0L, audioFile = null,
                audioQuality = null, analysisResult = null, error = null, showReportForm = false,
            )
        }
    }

    private fun refreshFiles() {
        // Sorted by name descending, which lists later rec_ timestamps first; a missing directory
        // listing gives an empty list.
        val saved = recordingsDir.listFiles { f -> f.extension == "wav" }?.sortedByDescending { it.name }.orEmpty()
        _uiState.update { it.copy(savedRecordings = saved, pendingSamples = sampleUploader.getPendingCount()) }
    }

    // ---------- 设备与标注 ----------

    fun selectDevice(id: Int) {
        val device = _uiState.value.devices.find { it.deviceId == id }
        // An id absent from the loaded devices keeps the current device name.
        _uiState.update { it.copy(selectedDeviceId = id, deviceName = device?.name ?: it.deviceName) }
    }

    fun setDeviceName(name: String) = _uiState.update { it.copy(deviceName = name) }

    fun setFactoryName(name: String) = _uiState.update { it.copy(factoryName = name) }

    // ---------- 上传分析 ----------

    fun uploadSavedRecording(file: File) {
        // Checked before the first suspension, so two quick taps can't both pass the free-use check.
        if (_uiState.value.recordingState == RecordingState.RECORDING || analysisJob?.isActive == true) return
        // Assigned synchronously, so the isActive guard above sees this job on the next call.
        analysisJob = viewModelScope.launch {
            // Free-use check first: at the limit nothing is sent.
            if (usageManager.isLimitReached()) {
                _uiState.update { it.copy(showUpgradeDialog = true) }
                return@launch
            }
            stopPlayback()
            // Request fields are taken from this snapshot, before the state is switched to
            // ANALYZING.
            val s = _uiState.value
            _uiState.update {
                it.copy(recordingState = RecordingState.ANALYZING, isUploadingSavedFile = file.absolutePath,
                    analysisResult = null, error = null, uploadResult = null)
            }
            repository.analyzeAudio(file, s.selectedDeviceId, s.deviceName, s.factoryName, s.operator, s.notes)
                .onSuccess { result ->
                    usageManager.incrementUsage()
                    repository.saveAnalysisLocally(result, file.absolutePath)
                    sampleUploader.saveSampleForUpload(
                        file, s.deviceName, s.factoryName, s.operator, ConclusionText.sampleLabel(result.faultType), s.notes,
                    )
                    _uiState.update {
                        it.copy(recordingState = RecordingState.COMPLETE, analysisResult = result, audioFile = file,
                            isUploadingSavedFile = null)
                    }
                    refreshUsage()
                    refreshFiles()
                    // Queued samples go up right away only when autoSync is on.
                    if (autoSync) uploadPendingSamples()
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(recordingState = RecordingState.ERROR, error = "分析失败: ${e.message}", isUploadingSavedFile = null)
                    }
                }
        }
    }

    fun dismissUpgradeDialog() = _uiState.update { it.copy(showUpgradeDialog = false) }

    private suspend fun refreshUsage() {
        val used = usageManager.getUsageCount()
        _uiState.update {
            // All four fields are read together so the counter and limit flag in the UI agree.
            it.copy(usageCount = used, freeLimit = UsageManager.FREE_LIMIT, remainingFree = usageManager.getRemainingFree(),
                isLimitReached = usageManager.isLimitReached())
        }
    }

    // ---------- 训练样本 ----------

    fun uploadPendingSamples() {
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingSamples = true, uploadResult = null) }
            // Counted before uploading so the message can show uploaded out of what was pending.
            val pending = sampleUploader.getPendingCount()
            val uploaded = sampleUploader.uploadAllPendingSamples()
            _uiState.update {
                it.copy(
                    isUploadingSamples = false,
                    pendingSamples = sampleUploader.getPendingCount(),
                    uploadResult = if (sampleUploader.isWifiConnected()) "样本已上传 $uploaded/$pending" else "非 WiFi 网络，样本稍后上传",
                )
            }
        }
    }

    // ---------- 服务器报告 ----------

    fun showReportForm() = _uiState.update { it.copy(showReportForm = true) }

    fun dismissReportForm() = _uiState.update { it.copy(showReportForm = false) }

    fun setMeasurementLocation(value: String) = _uiState.update { it.copy(measurementLocation = value) }

    fun setReportAnalysisText(value: String) = _uiState.update { it.copy(reportAnalysisText = value) }

    fun generateReport() {
        val s = _uiState.value
        // Without an analysis result there is no session id, so nothing is requested.
        val result = s.analysisResult ?: return
        viewModelScope.launch {
            repository.generateReport(
                sessionId = result.sessionId,
                deviceName = s.deviceName,
                measurementLocation = s.measurementLocation,
                unitName = s.factoryName,
                operator = s.operator,
                analysisText = s.reportAnalysisText,
                fmt = reportFormat,
            ).onSuccess { bytes ->
                val file = File(context.filesDir, "server_report_${result.sessionId}.${reportFormat.substringAfterLast('_')}")
                // Disk write moved to the IO dispatcher; the state update afterwards runs back on
                // the caller's context.
                withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                _uiState.update { it.copy(showReportForm = false, uploadResult = "报告已保存: ${file.absolutePath}") }
            }.onFailure { e ->
                _uiState.update { it.copy(showReportForm = false, error = "报告生成失败: ${e.message}") }
            }
        }
    }

    override fun onCleared() {
        // Clearing the flag ends the read loop of any recording still running.
        isRecording = false
        stopPlayback()
    }

    class Factory(
        private val context: Context,
        private val repository: BearingRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a RecordViewModel whatever modelClass asks for, hence the unchecked
            // cast.
            return RecordViewModel(context, repository) as T
        }
    }
}
