/*
 * Unlike the command callbacks, this listener does not extend IPgErrorCallback, so it receives no
 * errors.
 */
package de.valtalor.sdk.configuration;

/**
 * Interface for object that wants to be notified about scanner configuration changes
 */
public interface IPgScannerConfigurationChangeOutput {

    void onScannerConfigurationChange(PgScannerConfigurationChangeResult pgScannerConfigurationChangeResult);
}
