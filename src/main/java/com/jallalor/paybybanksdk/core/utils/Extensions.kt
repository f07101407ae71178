/*
 * Null-handling helpers: a fallback for null receivers and a negated null-or-blank check for
 * strings.
 */
package com.jallalor.paybybanksdk.core.utils

fun <T> T?.orDefault(defaultValue: T): T {
    return this ?: defaultValue
}

/**
 * True only when the string is non-null and has a non-whitespace character.
 */
fun String?.isNotNullOrBlank(): Boolean {
    return !isNullOrBlank()
}
