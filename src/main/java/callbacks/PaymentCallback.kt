/*
 * A single callback that carries the user's chosen payment route as one boolean.
 */
package callbacks

/**
 * Told which way the user chose to pay on the payment summary sheet: true for Google Play billing,
 * false for the direct gateway.
 */
interface PaymentCallback {
    fun onPaymentOptionSelected(googlePlayPayment: Boolean)
}
