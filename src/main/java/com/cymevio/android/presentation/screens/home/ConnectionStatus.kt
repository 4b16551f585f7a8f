package com.cymevio.android.presentation.screens.home

/**
 * Connection status shown on the Home screen.
 */
enum class ConnectionStatus {
    CONNECTED,
    CONNECTING,
    /**
     * Default value of HomeUiState.connectionStatus before any status is set.
     */
    DISCONNECTED
}
