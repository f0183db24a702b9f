/*
 * Holds the integer id of a single button press, compared by value.
 */
package de.valtalor.sdk.button

data class ButtonPress(val id: Int)
