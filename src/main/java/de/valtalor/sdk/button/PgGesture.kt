/*
 * A plain enum of five constants, GESTURE_INVALID among them.
 */
package de.valtalor.sdk.button

/**
 * Gesture performed on a button.
 */
enum class PgGesture {
    GESTURE_INVALID,
    LONG_PRESS,
    SINGLE_CLICK,
    DOUBLE_CLICK,
    TRIPLE_CLICK
}
