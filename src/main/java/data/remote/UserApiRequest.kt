/*
 * Holds one immutable value type per remote call, each nested in an otherwise empty outer class,
 * so callers name them as UserApiRequest.WalletRequest and the like. Every field is nullable, so a
 * request can be built with any value left out. Because these are data classes, two requests with
 * equal fields compare equal, and copy can change one field.
 */
package data.remote

/** The requests [UserApiService] sends, one class per call; UserApiService reads their fields. */
class UserApiRequest {
    data class WalletRequest(val userId: String?)
    data class PlanRequest(val userId: String?)
    data class FeedbackRequest(val subject: String?, val message: String?, val email: String?, val rating: String?, val source: String?)
    data class ProfileRequest(val name: String?, val email: String?)
    data class EmailOtpRequest(val email: String?, val resend: Boolean?)
    data class VerifyEmailOtpRequest(val otp: String?)
    /**
     * Carries a device id and app hash along with the phone and contact details, while
     * PhoneOtpV2Request sends only phone, country code and channel.
     */
    data class PhoneOtpRequest(
        val phone: String?, val countryCode: String?, val name: String?, val email: String?,
        val channel: String?, val deviceId: String?, val appHash: String?
    )
    data class PhoneOtpV2Request(val phone: String?, val countryCode: String?, val channel: String?)
    data class VerifyPhoneOtpRequest(val phone: String?, val otp: String?, val countryCode: String?, val name: String?, val email: String?)
    /**
     * Paging values are strings rather than numbers, so the caller formats them, for example page
     * "1" and size "20".
     */
    data class NotificationsRequest(val page: String?, val size: String?, val type: String?)
    data class CreateOrderRequest(val itemId: String?, val itemType: String?, val couponCode: String?, val paymentMode: String?, val amount: String?)
    data class UpdateOrderRequest(val orderId: String?, val status: String?, val paymentId: String?, val signature: String?, val amount: String?)
    data class BannerRequest(val bannerType: String?, val platform: String?)
    data class PasswordResetRequest(val email: String?)
    data class CategoryRequest(val type: String?, val platform: String?, val parentId: String?)
    data class ArticleRequest(val category: String?, val page: String?, val size: String?)
    data class SearchRequest(val query: String?, val page: String?, val type: String?)
    data class ItemsRequest(val slug: String?, val page: String?)
}
