/*
 * Carries a template id, its fields, a refresh type and a display duration as command data; the
 * array constructor turns the array into a list and passes it on to the primary constructor.
 */
package de.valtalor.sdk.display

import de.valtalor.sdk.commands.IPgCommandData

data class PgScreenData @JvmOverloads constructor(
    val templateId: String,
    val templateFields: Iterable<PgTemplateField>,
    val refreshType: RefreshType = RefreshType.DEFAULT,
    val durationMs: Int = 0
) : IPgCommandData<PgScreenData> {

	@JvmOverloads
	constructor(
        templateId: String,
        templateFields: Array<PgTemplateField>,
		refreshType: RefreshType = RefreshType.DEFAULT,
		durationMs: Int = 0
    ) : this(
		templateId,
        // Empty and single-element arrays map to the shared immutable list forms
        when (templateFields.size) {
            0 -> emptyList()
            1 -> listOf(templateFields[0])
            else -> templateFields.toMutableList()
        },
		refreshType,
		durationMs
	)
}
