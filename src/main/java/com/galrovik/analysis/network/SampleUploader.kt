/*
 * Queues labelled audio recordings on local disk and later uploads them through the repository.
 * saveSampleForUpload copies a recording into a private pending directory under a timestamp name
 * and writes a JSON sidecar beside it. uploadAllPendingSamples runs only on Wi-Fi: it lists the
 * queued .wav files oldest first and hands each one to uploadSample. uploadSample reads the labels
 * back from the sidecar and deletes both files only when the repository reports success. Save and
 * getMetadataFile must agree that the sidecar path is the audio path plus METADATA_SUFFIX.
 */
package com.galrovik.analysis.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.galrovik.analysis.data.repository.BearingRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 样本上传器
 *
 * 功能：
 * 1. 保存录音+标签到待上传队列（本地磁盘）
 * 2. 上传成功后删除本地文件
 * 3. 上传失败则保留到下次上传
 */
class SampleUploader(
    private val context: Context,
    private val repository: BearingRepository
) {
    companion object {
        private const val TAG = "SampleUploader"

        private const val SAMPLES_DIR = "samples_pending"
        private const val METADATA_SUFFIX = ".meta.json"
    }

    /**
     * Creates the pending directory on demand, so callers can list or write into it without
     * checking first; the mkdirs result is not checked.
     */
    private fun getSamplesDir(): File {
        val dir = File(context.filesDir, SAMPLES_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 保存录音样本待上传
     */
    suspend fun saveSampleForUpload(
        audioFile: File,
        deviceName: String,
        factoryName: String,
        operator: String,
        faultType: String,
        notes: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val samplesDir = getSamplesDir()
            val timestamp = System.currentTimeMillis()
            // The name is "sample_" plus the millisecond clock, e.g. sample_123.wav; two saves in
            // the same millisecond share a name, and the overwrite below replaces the earlier
            // audio.
            val sampleName = "sample_${timestamp}.wav"

            // 1. 复制音频文件到待上传目录
            val pendingAudioFile = File(samplesDir, sampleName)
            // The recording is copied, not moved, so the caller's original file stays where it
            // was.
            audioFile.copyTo(pendingAudioFile, overwrite = true)

            // 2. 保存元数据
            val metadata = JSONObject().apply {
                put("device_name", deviceName)
                put("factory_name", factoryName)
                put("operator", operator)
                put("fault_type", faultType)
                put("notes", notes)
                put("recorded_at", timestamp)
                put("original_file", audioFile.name)
            }

            // The sidecar is named after the audio, e.g. sample_123.wav.meta.json, which is the
            // path getMetadataFile rebuilds later.
            val metadataFile = File(samplesDir, "${sampleName}${METADATA_SUFFIX}")
            metadataFile.writeText(metadata.toString(2))

            Log.i(TAG, "样本已保存待上传: $sampleName")
            true
        } catch (e: Exception) {
            Log.e(TAG, "保存样本失败: ${e.message}")
            false
        }
    }

    /**
     * 检查网络是否连接（WiFi）
     */
    fun isWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // Returns false when there is no active network or its capabilities cannot be read.
        val network = cm.activeNetwork ?: return false
        val activeNetwork = cm.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi transport counts, so a cellular-only connection gives false.
        return activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * 获取所有待上传的样本
     */
    fun getPendingSamples(): List<File> {
        val samplesDir = getSamplesDir()
        // Filtering on the wav extension leaves out the .meta.json sidecars; a null listing yields
        // an empty list, and sorting by modification time sends the oldest samples first.
        return samplesDir.listFiles { file ->
            file.extension == "wav"
        }?.sortedBy { it.lastModified() } ?: emptyList()
    }

    /**
     * 获取样本的元数据文件
     */
    fun getMetadataFile(audioFile: File): File {
        return File(audioFile.absolutePath + METADATA_SUFFIX)
    }

    /**
     * 上传单个样本
     */
    suspend fun uploadSample(audioFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // 读取元数据
            val metadataFile = getMetadataFile(audioFile)
            // A missing sidecar is not an error: every label then falls back to an empty string
            // below.
            val metadata = if (metadataFile.exists()) {
                JSONObject(metadataFile.readText())
            } else {
                JSONObject()
            }

            // 提取标注信息
            val deviceName = metadata.optString("device_name", "")
            val factoryName = metadata.optString("factory_name", "")
            val operator = metadata.optString("operator", "")
            val faultType = metadata.optString("fault_type", "")
            val notes = metadata.optString("notes", "")

            // 上传
            val result = repository.uploadSample(
                audioFile, deviceName, factoryName, operator, faultType, notes
            )

            // Both files are deleted only on success; on failure they stay so the next run retries
            // them.
            result.fold(
                onSuccess = { response ->
                    Log.i(TAG, "样本上传成功: ${audioFile.name}")

                    // 上传成功，删除本地文件
                    audioFile.delete()
                    metadataFile.delete()

                    true
                },
                onFailure = { error ->
                    Log.w(TAG, "样本上传失败（下次重试）: ${error.message}")
                    false
                }
            )
        } catch (e: Exception) {
            // Exceptions, such as a malformed sidecar, also return false and leave the files in
            // place.
            Log.e(TAG, "上传样本异常: ${e.message}")
            false
        }
    }

    /**
     * 上传所有待上传的样本
     */
    suspend fun uploadAllPendingSamples(): Int = withContext(Dispatchers.IO) {
        // The Wi-Fi check runs once, before the loop, and is not repeated per sample.
        if (!isWifiConnected()) {
            Log.i(TAG, "非WiFi网络，跳过样本上传")
            return@withContext 0
        }

        val pendingSamples = getPendingSamples()
        if (pendingSamples.isEmpty()) {
            return@withContext 0
        }

        Log.i(TAG, "发现 ${pendingSamples.size} 个待上传样本，开始上传...")

        var successCount = 0
        for (sampleFile in pendingSamples) {
            // Samples upload one after another, and a failure does not stop the rest; e.g. 3
            // queued with 1 failing returns 2.
            if (uploadSample(sampleFile)) {
                successCount++
            }
        }

        Log.i(TAG, "样本上传完成: $successCount/${pendingSamples.size}")
        successCount
    }

    /**
     * 获取待上传样本数量
     */
    fun getPendingCount(): Int {
        val samplesDir = getSamplesDir()
        // Counts the same wav files that getPendingSamples lists, but without sorting them.
        return samplesDir.listFiles { file ->
            file.extension == "wav"
        }?.size ?: 0
    }
}
