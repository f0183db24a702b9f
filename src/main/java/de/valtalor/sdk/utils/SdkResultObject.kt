package de.valtalor.sdk.utils

/**
 * Wrapper for sdk interface results.
 */
data class SdkResultObject<T>(val result: T? = null, val errorCode: Int? = null, val errorMessage: String? = null)
