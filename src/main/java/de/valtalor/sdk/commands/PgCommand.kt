/*
 * Bundles command data of any type with its params; @JvmOverloads lets Java callers leave out
 * params and get the default.
 */
package de.valtalor.sdk.commands

data class PgCommand<T> @JvmOverloads constructor(val commandData: T, val commandParams: PgCommandParams = PgCommandParams())
