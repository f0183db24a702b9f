/*
 * A plain enum of three constants, with DEFAULT listed first.
 */
package de.valtalor.sdk.display

/**
 * How the display redraws a new screen.
 */
enum class RefreshType {
    DEFAULT,
    FULL_REFRESH,
    PARTIAL_REFRESH
}
