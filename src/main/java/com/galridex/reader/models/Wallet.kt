package com.galridex.reader.models

/**
 * The credits a user can spend on an order: how many apply, their money value and the cart items
 * priced after them.
 */
data class Wallet(
    var creditsApplicable: Double? = null,
    var creditsValue: Double? = null,
    var monetaryValue: Double? = null,
    val afterCreditCartItems: List<AfterCreditCartItem>? = null
)

/** A cart item priced after credits, with the share of gateway charges the learner pays. */
data class AfterCreditCartItem(
    val price: Double? = null,
    var creditsValue: Double? = null,
    var pgChargesLearnerPercent: Double? = null
)
