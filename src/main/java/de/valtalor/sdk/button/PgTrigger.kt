/*
 * Pairs a button with a gesture; with no arguments it means a single click on the main button.
 */
package de.valtalor.sdk.button

data class PgTrigger(val button: PgButton = PgButton.MainPgButton.INSTANCE, val gesture: PgGesture = PgGesture.SINGLE_CLICK)
