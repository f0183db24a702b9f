/*
 * Names a configuration profile by string id; isActive is false by default, and @JvmOverloads
 * gives Java callers a one-argument constructor.
 */
package de.valtalor.sdk.configuration

data class PgConfigProfile @JvmOverloads constructor(
    val profileId: String,
    val isActive: Boolean = false
)
