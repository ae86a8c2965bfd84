package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galrovik.analysis.data.local.AnalysisEntity

class RecentAnalysisItem(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each element must be a non-null AnalysisEntity, otherwise this cast throws.
        RecentAnalysisCard(items.get(index) as AnalysisEntity)
    }
}
