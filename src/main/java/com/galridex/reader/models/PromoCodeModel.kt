package com.galridex.reader.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A promo code applicable to an order; the payment screen hands the list on in [promoCodes]. */
@Parcelize
data class PromoCodeModel(
    val code: String? = null,
    val description: String? = null,
    val promoCodes: ArrayList<PromoCodeModel>? = null,
    val discount: Double? = null,
    /** The order total after this code, its percentage off and the largest discount it gives. */
    val discountedAmount: Double? = null,
    val discountValue: Double? = null,
    val maxDiscountValue: Double? = null
) : Parcelable
