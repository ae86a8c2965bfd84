package com.galrovik.analysis.data.repository

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> apiCall(block: suspend () -> T): Result<T> {
    return withContext(Dispatchers.IO) {
        // Only Exception is caught, so coroutine cancellation also ends up as a failed Result.
        try {
            val result = block()
            Result.success(result)
        } catch (e: Exception) {
            Log.e("BearingRepository", "API call failed: ${e.message}")
            Result.failure(e)
        }
    }
}
