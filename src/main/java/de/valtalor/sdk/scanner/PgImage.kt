package de.valtalor.sdk.scanner

/**
 * An image taken by the scanner; imageData holds the encoded (JPEG) bytes.
 */
class PgImage(val imageData: ByteArray, val width: Int, val height: Int)
