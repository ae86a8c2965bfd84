/*
 * Renders AnalysisResultCard as a lazy list item for one analysis response. Viewing details passes
 * the response's sessionId to the caller's callback, while reporting and closing go to the view
 * model.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galrovik.analysis.data.api.AnalyzeResponse

internal class RecordResultItem(
    private val result: AnalyzeResponse,
    private val onViewResult: (Int) -> Unit,
    private val viewModel: RecordViewModel
) {
    @Composable
    fun LazyItemScope.invoke() {
        AnalysisResultCard(
            result = result,
            onViewDetail = { onViewResult(result.sessionId) },
            onReport = { viewModel.showReportForm() },
            onClose = { viewModel.clearRecording() }
        )
    }
}
