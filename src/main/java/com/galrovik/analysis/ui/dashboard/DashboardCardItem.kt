/*
 * Draws one lazy-list item: a Card with a fixed container color, filled by dashboardCardContent
 * built from the held dashboard state.
 */
package com.galrovik.analysis.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

class DashboardCardItem(private val state: State<DashboardUiState>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The State object itself is passed on, not a snapshot of its current value.
        Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3E0)), content = dashboardCardContent(state))
    }
}
