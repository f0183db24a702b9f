/*
 * Sealed set of outcomes for a configuration change: success, no configuration, an error carrying
 * a PgError, or unknown.
 */
package de.valtalor.sdk.configuration

import de.valtalor.sdk.PgError

sealed class ScannerConfigurationChangeStatus {
    object Success : ScannerConfigurationChangeStatus()
    object NoScannerConfiguration : ScannerConfigurationChangeStatus()
    data class Error(val cause: PgError) : ScannerConfigurationChangeStatus()
    object Unknown : ScannerConfigurationChangeStatus()
}
