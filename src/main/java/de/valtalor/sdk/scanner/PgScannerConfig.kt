package de.valtalor.sdk.scanner

/**
 * Scanner configuration; a null value leaves the setting unchanged.
 */
data class PgScannerConfig(val isDefaultScanAckEnabled: Boolean?)
