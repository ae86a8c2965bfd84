/*
 * Renders DeviceSelector as a lazy list item, feeding it the devices and selected id from the
 * shared UI state and forwarding a chosen device to selectDevice.
 */
package com.galrovik.analysis.ui.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DeviceSelectorSection(
    private val viewModel: RecordViewModel,
    private val state: State<RecordUiState>
) {
    @Composable
    fun LazyItemScope.invoke() {
        val uiState = state.value
        DeviceSelector(
            devices = uiState.devices,
            selectedDeviceId = uiState.selectedDeviceId,
            onDeviceSelected = { viewModel.selectDevice(it) }
        )
    }
}
