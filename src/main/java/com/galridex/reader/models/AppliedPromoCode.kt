package com.galridex.reader.models

/** The answer to redeeming a promo code: whether it is valid, the discount and the new total. */
data class AppliedPromoCode(
    val id: String? = null,
    val code: String? = null,
    val valid: Boolean? = null,
    val discount: Double? = null,
    val total: Double? = null
)
