package com.galridex.reader.entities

/**
 * The organisation's membership: its title, cover and benefits, and the plans it is sold in.
 */
data class MembershipModel(
    val id: String? = null,
    val title: String? = null,
    val coverImageUrl: String? = null,
    val benefits: List<String>? = null,
    val currency: String? = null,
    val recommendedPlan: String? = null,
    val subscriptions: List<Subscription>? = null,
    val memV1: Boolean = false,
    val isFinancialCreator: Boolean? = null
)
