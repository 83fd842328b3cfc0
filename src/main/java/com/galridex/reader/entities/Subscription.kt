package com.galridex.reader.entities

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One plan of a membership: its period ("monthly", "quarterly", "yearly"), price and discount, and
 * the gateway plan it is charged through.
 */
@Parcelize
data class Subscription(
    val subscriptionRecurPeriod: String = "",
    val subscriptionInterval: Int? = null,
    val subscriptionAmount: Double? = null,
    val subscriptionDiscount: Double? = null,
    val subscriptionDiscountedAmount: Double? = null,
    val subscriptionPlanId: String? = null,
    val paymentGateway: String? = null,
    val enabled: Boolean? = null
) : Parcelable
