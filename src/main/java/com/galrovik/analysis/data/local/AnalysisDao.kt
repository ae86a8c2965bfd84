/*
 * Room queries for the analysis_results table. The list reads return the newest rows first by
 * createdAt, except getUnsynced, which returns the oldest first. The synced flag links
 * getUnsynced, deleteUnsynced and markSynced.
 */
package com.galrovik.analysis.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AnalysisDao {
    @Query("SELECT * FROM analysis_results WHERE deviceId = :deviceId ORDER BY createdAt DESC")
    suspend fun getByDevice(deviceId: Int): List<AnalysisEntity>

    @Query("SELECT * FROM analysis_results ORDER BY createdAt DESC")
    suspend fun getAll(): List<AnalysisEntity>

    @Query("SELECT * FROM analysis_results WHERE id = :id")
    suspend fun getById(id: Int): AnalysisEntity?

    @Query("SELECT COUNT(*) FROM analysis_results")
    suspend fun count(): Int

    /**
     * SQLite compares text case-sensitively here, so any value other than exactly 'Normal', such
     * as 'normal', counts as a fault.
     */
    @Query("SELECT COUNT(*) FROM analysis_results WHERE faultType != 'Normal'")
    suspend fun faultCount(): Int

    @Query("SELECT * FROM analysis_results WHERE synced = 0 ORDER BY createdAt ASC")
    suspend fun getUnsynced(): List<AnalysisEntity>

    /**
     * There is no ORDER BY, so if several rows share a sessionId, which one is returned is not
     * defined.
     */
    @Query("SELECT * FROM analysis_results WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getBySessionId(sessionId: Int): AnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: AnalysisEntity): Long

    /**
     * REPLACE works on the primary key id. An entity with id 0 gets a new generated id, so rows
     * are not merged by sessionId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<AnalysisEntity>)

    @Delete
    suspend fun delete(entity: AnalysisEntity)

    /**
     * Deletes every unsynced row, whatever its session.
     */
    @Query("DELETE FROM analysis_results WHERE synced = 0")
    suspend fun deleteUnsynced()

    /** 标记指定会话为已同步. */
    @Query("UPDATE analysis_results SET synced = 1 WHERE sessionId = :sessionId")
    suspend fun markSynced(sessionId: Int)
}
