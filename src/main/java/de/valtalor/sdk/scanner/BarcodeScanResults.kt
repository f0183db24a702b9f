package de.valtalor.sdk.scanner

/**
 * A scanned barcode; symbology is null when the service sent none.
 */
data class BarcodeScanResults(val barcode: String, val symbology: String?)
