/*
 * Carries the status of one scanner configuration change as a value type.
 */
package de.valtalor.sdk.configuration

data class PgScannerConfigurationChangeResult(
    val scannerConfigurationChangeStatus: ScannerConfigurationChangeStatus
)
