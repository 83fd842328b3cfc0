package data.remote;

import com.galridex.reader.retrofit.ApiInterface;
import com.galridex.reader.utility.AppPreferences;

import java.util.HashMap;

import kotlin.coroutines.Continuation;
import net.brimeza.RetrofitProvider;

// Calls through ApiInterface.DefaultImpls pass a bit mask of the trailing parameters left at their defaults.
public final class UserApiService {
    /**
     * Holds no state, so one shared instance serves every caller. Each method builds its own
     * ApiInterface from the Retrofit instance that RetrofitProvider returns at call time.
     */
    public static final UserApiService INSTANCE = new UserApiService();

    private UserApiService() {
    }

    /**
     * Each method returns the value of a suspend call made with the given Continuation. The caller
     * resumes with the response.
     */
    public final Object getWalletBalance(UserApiRequest.WalletRequest walletRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Mask 6 sets bits 1 and 2, so the false and null placeholders are replaced by the
        // interface defaults. Only the user id is passed through.
        return ApiInterface.DefaultImpls.getWalletBalance$default(aPIservice, walletRequest.getUserId(), false, null, continuation, 6, null);
    }

    public final Object getPlanDetails(UserApiRequest.PlanRequest planRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return ApiInterface.DefaultImpls.getWalletBalance$default(aPIservice, planRequest.getUserId(), false, null, continuation, 6, null);
    }

    public final Object submitFeedback(UserApiRequest.FeedbackRequest feedbackRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Mask 480 is 32 + 64 + 128 + 256, which sets bits 5 to 8. The four nulls after the source
        // take their defaults, while subject, message, email, rating and source are sent as given.
        return ApiInterface.DefaultImpls.submitFeedback$default(aPIservice, feedbackRequest.getSubject(), feedbackRequest.getMessage(), feedbackRequest.getEmail(), feedbackRequest.getRating(), feedbackRequest.getSource(), null, null, null, null, continuation, 480, null);
    }

    public final Object updateProfile2(UserApiRequest.ProfileRequest profileRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.updateProfile(profileRequest.getName(), profileRequest.getEmail(), continuation);
    }

    public final Object sendOtpEmail(UserApiRequest.EmailOtpRequest emailOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        String email = emailOtpRequest.getEmail();
        // A null resend value is sent as null, not as a string. Otherwise the Boolean is sent as
        // its text form.
        Boolean resend = emailOtpRequest.getResend();
        return aPIservice.sendOTPEmail(email, resend != null ? resend.toString() : null, continuation);
    }

    public final Object verifyOtpEmail(UserApiRequest.VerifyEmailOtpRequest verifyEmailOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.verifyOTPEmail(verifyEmailOtpRequest.getOtp(), continuation);
    }

    public final Object sendOtpPhoneLogin(UserApiRequest.PhoneOtpRequest phoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        // The UTM values come from the map stored in preferences. A key missing from that map is
        // passed as null to the call.
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        return aPIservice.sendOTPPhoneLogin(phoneOtpRequest.getPhone(), phoneOtpRequest.getCountryCode(), phoneOtpRequest.getName(), phoneOtpRequest.getEmail(), phoneOtpRequest.getChannel(), phoneOtpRequest.getDeviceId(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation);
    }

    public final Object sendOtpPhoneV2(UserApiRequest.PhoneOtpV2Request phoneOtpV2Request, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        return aPIservice.sendOTPPhoneV2(phoneOtpV2Request.getPhone(), phoneOtpV2Request.getCountryCode(), phoneOtpV2Request.getChannel(), continuation);
    }

    public final Object verifyOtpPhone(UserApiRequest.VerifyPhoneOtpRequest verifyPhoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        return aPIservice.verifyOTPPhone(verifyPhoneOtpRequest.getPhone(), verifyPhoneOtpRequest.getOtp(), verifyPhoneOtpRequest.getCountryCode(), verifyPhoneOtpRequest.getName(), verifyPhoneOtpRequest.getEmail(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation);
    }

    public final Object fetchNotifications(UserApiRequest.NotificationsRequest notificationsRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        // Mask 24 sets bits 3 and 4, which covers the two nulls after the type. The four UTM
        // values at bits 5 to 8 are sent as read from the map.
        return ApiInterface.DefaultImpls.fetchNotifications$default(aPIservice, notificationsRequest.getPage(), notificationsRequest.getSize(), notificationsRequest.getType(), null, null, (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), continuation, 24, null);
    }

    public final Object requestPhoneOtp(UserApiRequest.PhoneOtpRequest phoneOtpRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Mask 16 sets bit 4 alone, so only the null after the app hash takes its default.
        return ApiInterface.DefaultImpls.requestPhoneOtp$default(aPIservice, phoneOtpRequest.getPhone(), phoneOtpRequest.getCountryCode(), phoneOtpRequest.getChannel(), phoneOtpRequest.getAppHash(), null, continuation, 16, null);
    }

    public final Object createOrder(UserApiRequest.CreateOrderRequest createOrderRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        // Mask 7680 is 512 + 1024 + 2048 + 4096, which sets bits 9 to 12. That covers the four
        // trailing nulls. The five request values and four UTM values in bits 0 to 8 are passed
        // through.
        return ApiInterface.DefaultImpls.createOrder$default(aPIservice, createOrderRequest.getItemId(), createOrderRequest.getItemType(), createOrderRequest.getCouponCode(), createOrderRequest.getPaymentMode(), createOrderRequest.getAmount(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 7680, null);
    }

    public final Object updateOrder(UserApiRequest.UpdateOrderRequest updateOrderRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        return ApiInterface.DefaultImpls.createOrder$default(aPIservice, updateOrderRequest.getOrderId(), updateOrderRequest.getStatus(), updateOrderRequest.getPaymentId(), updateOrderRequest.getSignature(), updateOrderRequest.getAmount(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 7680, null);
    }

    public final Object getBannerList(UserApiRequest.BannerRequest bannerRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        // Mask 960 is 64 + 128 + 256 + 512, which sets bits 6 to 9. The four nulls after the UTM
        // values take their defaults.
        return ApiInterface.DefaultImpls.getBannerList$default(aPIservice, bannerRequest.getBannerType(), bannerRequest.getPlatform(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 960, null);
    }

    public final Object fetchUser(Continuation continuation) {
        // Builds the service and makes the call in one expression. Nothing from preferences is
        // read here.
        return RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class).getUser(continuation);
    }

    public final Object requestPasswordReset(UserApiRequest.PasswordResetRequest passwordResetRequest, Continuation continuation) {
        return RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class).resetPassword(passwordResetRequest.getEmail(), continuation);
    }

    public final Object getCategoryList(UserApiRequest.CategoryRequest categoryRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        // Mask 1920 is 128 + 256 + 512 + 1024, which sets bits 7 to 10. The three request values
        // and four UTM values fill bits 0 to 6.
        return ApiInterface.DefaultImpls.getCategoryList$default(aPIservice, categoryRequest.getType(), categoryRequest.getPlatform(), categoryRequest.getParentId(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 1920, null);
    }

    public final Object getArticleList(UserApiRequest.ArticleRequest articleRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        return ApiInterface.DefaultImpls.getCategoryList$default(aPIservice, articleRequest.getCategory(), articleRequest.getPage(), articleRequest.getSize(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 1920, null);
    }

    public final Object searchItems(UserApiRequest.SearchRequest searchRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        // Mask 248 is 8 + 16 + 32 + 64 + 128, which sets bits 3 to 7. All five nulls after the
        // type take their defaults, and no UTM values are sent.
        return ApiInterface.DefaultImpls.searchItems$default(aPIservice, searchRequest.getQuery(), searchRequest.getPage(), searchRequest.getType(), null, null, null, null, null, continuation, 248, null);
    }

    public final Object getItemsPage(UserApiRequest.ItemsRequest itemsRequest, Continuation continuation) {
        ApiInterface aPIservice = RetrofitProvider.INSTANCE.getRetrofit().create(ApiInterface.class);
        AppPreferences appPreferences = AppPreferences.instance;
        HashMap hashMapUtmParams = appPreferences.getUtmParams();
        return ApiInterface.DefaultImpls.getBannerList$default(aPIservice, itemsRequest.getSlug(), itemsRequest.getPage(), (String) hashMapUtmParams.get("utm_source"), (String) hashMapUtmParams.get("utm_medium"), (String) hashMapUtmParams.get("utm_content"), (String) hashMapUtmParams.get("utm_campaign"), null, null, null, null, continuation, 960, null);
    }
}
