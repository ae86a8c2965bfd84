/*
 * Draws the recent-analysis card for one lazy-list index by looking up that entry in the held
 * items list.
 */
package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galrovik.analysis.data.local.AnalysisEntity

class RecentAnalysisItem(private val items: List<AnalysisEntity>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size.
        RecentAnalysisCard(items[index])
    }
}
