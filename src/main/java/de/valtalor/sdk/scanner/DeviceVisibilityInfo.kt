package de.valtalor.sdk.scanner

/**
 * Information about the paired device as reported by the service.
 */
data class DeviceVisibilityInfo(
    val serialNumber: String,
    val firmwareRevision: String,
    val batteryLevel: Int,
    val modelNumber: String,
    val bceRevision: String,
    val manufacturer: String,
    val appVersion: String
)
