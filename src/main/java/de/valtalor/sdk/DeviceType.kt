/*
 * A plain enum with two constants and no fields or methods.
 */
package de.valtalor.sdk

/**
 * Mark2 is the scanner, Device3 the display.
 */
enum class DeviceType {
    Mark2,
    Device3
}
