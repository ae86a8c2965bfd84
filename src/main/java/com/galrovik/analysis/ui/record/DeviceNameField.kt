/*
 * Renders a single-line, full-width outlined text field as a lazy list item, showing the device
 * name held in the shared UI state and passing every edit to the view model.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

internal class DeviceNameField(
    private val viewModel: RecordViewModel,
    private val state: State<RecordUiState>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The field is controlled, so typed text appears only after setDeviceName changes
        // deviceName and this read triggers recomposition.
        val uiState = state.value
        OutlinedTextField(
            value = uiState.deviceName,
            onValueChange = { viewModel.setDeviceName(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Device name") },
            placeholder = { Text("Enter device name") },
            leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) },
            singleLine = true
        )
    }
}
