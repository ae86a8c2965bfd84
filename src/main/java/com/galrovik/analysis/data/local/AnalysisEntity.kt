package com.galrovik.analysis.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地缓存的一条分析结果。
 *   - synced=false: 仅存于本地, 尚未同步到服务器.
 */
@Entity(tableName = "analysis_results")
data class AnalysisEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val sessionId: Int,
    val deviceId: Int,
    val deviceName: String = "",
    val faultType: String,
    val confidenceScore: Double,
    val audioDuration: Double = 0.0,
    val operatorId: String = "",
    val notes: String = "",
    val reportText: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = true,
    val localAudioPath: String = "",
)
