package de.valtalor.sdk.button

import de.valtalor.sdk.commands.IPgCommandData

/**
 * Blocks (block = true) or unblocks the scanner triggers. An empty blockTriggers list blocks all
 * triggers; unblockByTriggers lift the block when performed; durationMs null means no timeout.
 */
data class BlockPgTriggersParams @JvmOverloads constructor(
    val block: Boolean,
    val blockTriggers: List<PredefinedPgTrigger> = emptyList(),
    val unblockByTriggers: List<PredefinedPgTrigger> = emptyList(),
    val durationMs: Int? = null
) : IPgCommandData<BlockPgTriggersParams>
