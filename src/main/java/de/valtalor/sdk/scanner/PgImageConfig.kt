package de.valtalor.sdk.scanner

import de.valtalor.sdk.commands.IPgCommandData

/**
 * Image command data; jpegQuality must be within 5..100 and timeoutMs at least 1000.
 */
data class PgImageConfig(
    val jpegQuality: Int,
    val resolution: ImageResolution,
    val timeoutMs: Int
) : IPgCommandData<PgImageConfig>
