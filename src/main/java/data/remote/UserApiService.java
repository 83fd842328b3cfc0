/*
 * Forwards user, OTP, order, listing and search requests to the ApiInterface service. Each method
 * unpacks one request object's getters into the interface method's positional parameters, passes
 * the caller's Continuation last, and returns whatever that call returns. Every method has the
 * Kotlin suspend-function shape, so the returned Object is either the result or the coroutine
 * suspension marker. No state exists beyond the singleton: each call asks RetrofitProvider for its
 * Retrofit and creates a fresh service proxy. Many methods also read the current UTM map from
 * AppPreferences at call time and append its four values in a fixed order.
 */
package data.remote;

import com.galridex.reader.retrofit.ApiInterface;
import com.galridex.reader.utility.AppPreferences;

import java.util.HashMap;

import kotlin.coroutines.Continuation;
import net.brimeza.RetrofitProvider;

// Java passes every argument: the false and null placeholders of trailing parameters are sent as no value.
public final class UserApiService {
    /**
     * Single shared instance; with the private constructor below, callers reach every method
     * through INSTANCE.
     */
    public static final UserApiService INSTANCE = new UserApiService();

    private UserApiService() {
    }

    public final Object getWalletBalance(UserApiRequest.WalletRequest walletRequest, Continuation continuation) {
        // The proxy is built on every call from whatever getRetrofit() returns at that moment, so
        // a Retrofit instance replaced inside RetrofitProvider takes effect on the next request
        // without any change here.
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.getWalletBalance(walletRequest.getUserId(), false, null, continuation);
    }

    public final Object getPlanDetails(UserApiRequest.PlanRequest planRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.getWalletBalance(planRequest.getUserId(), false, null, continuation);
    }

    public final Object submitFeedback(UserApiRequest.FeedbackRequest feedbackRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Sends five feedback fields in subject, message, email, rating, source order, then four
        // nulls; nothing matches arguments by name, so this order must follow the interface's
        // parameter order exactly.
        return aPIservice.submitFeedback(feedbackRequest.getSubject(), feedbackRequest.getMessage(), feedbackRequest.getEmail(), feedbackRequest.getRating(), feedbackRequest.getSource(), null, null, null, null, continuation);
    }

    public final Object updateProfile2(UserApiRequest.ProfileRequest profileRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Only the name and email getters of the profile request are read and sent.
        return aPIservice.updateProfile(profileRequest.getName(), profileRequest.getEmail(), continuation);
    }

    public final Object sendOtpEmail(UserApiRequest.EmailOtpRequest emailOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        String email = emailOtpRequest.getEmail();
        Boolean resend = emailOtpRequest.getResend();
        // resend has three states: Boolean.TRUE becomes the string "true", Boolean.FALSE becomes
        // "false", and an absent value stays null instead of failing on toString().
        return aPIservice.sendOTPEmail(email, resend != null ? resend.toString() : null, continuation);
    }

    public final Object verifyOtpEmail(UserApiRequest.VerifyEmailOtpRequest verifyEmailOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.verifyOTPEmail(verifyEmailOtpRequest.getOtp(), continuation);
    }

    /**
     * Takes a LoginAction.RequestOtp rather than a UserApiRequest type; its isLoginV2 flag and
     * email travel with the phone number and app id, then one null comes before the four UTM
     * values.
     */
    public final Object sendOtpPhoneLogin(LoginAction.RequestOtp phoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        // Reading the map on each call means UTM values stored after startup reach the next
        // request; a key missing from the map gives null, which is passed on as that argument.
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // Each (String) cast throws ClassCastException if a value of another type was stored under
        // that key.
        return aPIservice.sendOTPPhoneLogin(phoneOtpRequest.getPhoneNumber(), phoneOtpRequest.getAppId(), phoneOtpRequest.getResend(), phoneOtpRequest.isLoginV2(), phoneOtpRequest.getEmail(), null, (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation);
    }

    public final Object sendOtpPhoneV2(UserApiRequest.PhoneOtpV2Request phoneOtpV2Request, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Unlike the login variant above, no UTM values are sent: only phone, country code and
        // channel.
        return aPIservice.sendOTPPhoneV2(phoneOtpV2Request.getPhone(), phoneOtpV2Request.getCountryCode(), phoneOtpV2Request.getChannel(), continuation);
    }

    public final Object verifyOtpPhone(UserApiRequest.VerifyPhoneOtpRequest verifyPhoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // Name and email go along with the OTP check, ahead of the UTM values in source, medium,
        // content, campaign order, the same order every UTM-sending method here uses.
        return aPIservice.verifyOTPPhone(verifyPhoneOtpRequest.getPhone(), verifyPhoneOtpRequest.getOtp(), verifyPhoneOtpRequest.getCountryCode(), verifyPhoneOtpRequest.getName(), verifyPhoneOtpRequest.getEmail(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation);
    }

    public final Object fetchNotifications(UserApiRequest.NotificationsRequest notificationsRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // Page, size and type come first and two nulls separate them from the UTM values, so
        // inserting a parameter in the interface shifts every later value by one position.
        return aPIservice.fetchNotifications(notificationsRequest.getPage(), notificationsRequest.getSize(), notificationsRequest.getType(), null, null, (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation);
    }

    public final Object requestPhoneOtp(UserApiRequest.PhoneOtpRequest phoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // The app hash is passed fourth, followed by one null before the Continuation.
        return aPIservice.requestPhoneOtp(phoneOtpRequest.getPhone(), phoneOtpRequest.getCountryCode(), phoneOtpRequest.getChannel(), phoneOtpRequest.getAppHash(), null, continuation);
    }

    public final Object createOrder(UserApiRequest.CreateOrderRequest createOrderRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // Five order fields come first, with the amount fifth right before utm_source, then the
        // four UTM values and four trailing nulls.
        return aPIservice.createOrder(createOrderRequest.getItemId(), createOrderRequest.getItemType(), createOrderRequest.getCouponCode(), createOrderRequest.getPaymentMode(), createOrderRequest.getAmount(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }

    public final Object updateOrder(UserApiRequest.UpdateOrderRequest updateOrderRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        return aPIservice.createOrder(updateOrderRequest.getOrderId(), updateOrderRequest.getStatus(), updateOrderRequest.getPaymentId(), updateOrderRequest.getSignature(), updateOrderRequest.getAmount(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }

    public final Object getBannerList(UserApiRequest.BannerRequest bannerRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // Banner type and platform precede the UTM values, followed by four nulls.
        return aPIservice.getBannerList(bannerRequest.getBannerType(), bannerRequest.getPlatform(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }

    public final Object fetchUser(Continuation continuation) {
        // Takes no request object and sends no UTM values, so the whole call fits in one
        // expression.
        return RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class).getUser(continuation);
    }

    public final Object requestPasswordReset(UserApiRequest.PasswordResetRequest passwordResetRequest, Continuation continuation) {
        // Only the email is passed to resetPassword.
        return RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class).resetPassword(passwordResetRequest.getEmail(), continuation);
    }

    public final Object getCategoryList(UserApiRequest.CategoryRequest categoryRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        // The parent id is the third positional argument, directly before utm_source.
        return aPIservice.getCategoryList(categoryRequest.getType(), categoryRequest.getPlatform(), categoryRequest.getParentId(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }

    public final Object getArticleList(UserApiRequest.ArticleRequest articleRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        return aPIservice.getCategoryList(articleRequest.getCategory(), articleRequest.getPage(), articleRequest.getSize(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }

    public final Object searchItems(UserApiRequest.SearchRequest searchRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Query, page and type are followed by five nulls; no UTM map is read for search.
        return aPIservice.searchItems(searchRequest.getQuery(), searchRequest.getPage(), searchRequest.getType(), null, null, null, null, null, continuation);
    }

    public final Object getItemsPage(UserApiRequest.ItemsRequest itemsRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        // As in the other UTM-sending methods, the map is read at call time rather than cached.
        HashMap hashMapUtmParams = appPreferences.getUtmParams2();
        return aPIservice.getBannerList(itemsRequest.getSlug(), itemsRequest.getPage(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation);
    }
}
