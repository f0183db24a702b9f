/*
 * A plain enum: its seven constants carry no fields or behavior.
 */
package de.valtalor.sdk

/**
 * Connection state of the scanner or the display, as reported by the service.
 */
enum class ConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    CONNECTING,
    ERROR,
    RECONNECTING,
    SETTING_UP,
    SEARCHING
}
