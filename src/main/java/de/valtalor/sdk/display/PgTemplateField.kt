package de.valtalor.sdk.display

// Note: If there is no content, use an empty string
data class PgTemplateField @JvmOverloads constructor(
    val fieldId: Int,
    val header: String,
    val content: String,
    val headerRight: String = ""
) {
    init {
        // Zero and negative ids throw IllegalArgumentException at construction.
        require(fieldId >= 1) { "fieldIds are always positive Integers" }
    }
}
