package com.galrovik.analysis.data.repository

import com.galrovik.analysis.data.api.SampleUploadResponse
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal suspend fun BearingRepository.uploadSample(
    audioFile: File,
    deviceName: String,
    factoryName: String,
    operator: String,
    faultType: String,
    notes: String
): Result<SampleUploadResponse> = apiCall {
    // The file is always labelled audio/wav, whatever its real contents, and sent under the form
    // field "file".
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

    // A 2xx reply with no body makes the !! throw, so apiCall reports it as a failure like a
    // non-2xx code.
    if (response.isSuccessful) {
        response.body()!!
    } else {
        throw Exception("Upload failed: ${response.code()}")
    }
}
