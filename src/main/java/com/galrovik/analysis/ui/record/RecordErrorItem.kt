/*
 * Renders a fixed error message inside a Card with a custom container colour, as a lazy list item.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class RecordErrorItem(private val error: String) {
    @Composable
    fun LazyItemScope.invoke() {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFFFEBEE)
            )
        ) {
            RecordErrorCardContent(error = error)
        }
    }
}
