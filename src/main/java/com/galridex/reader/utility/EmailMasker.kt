package com.galridex.reader.utility

fun maskEmail(email: String): String {
    val atIndex = email.indexOf("@")
    if (atIndex == -1) return email // no '@' present

    val local = email.substring(0, atIndex)
    val domain = email.substring(atIndex)

    // A local part of six characters or fewer is returned unchanged.
    if (local.length <= 6) return email // nothing to mask

    val visiblePrefix = local.take(3)
    val visibleSuffix = local.takeLast(3)

    return "$visiblePrefix***$visibleSuffix$domain"
}
