/*
 * Declares the HTTP endpoints for a Retrofit instance: each method names its verb and path, and
 * Retrofit builds the request from the annotated arguments. Methods returning Call<T> give a
 * request that the caller runs with enqueue or execute, once per Call. Suspend methods return
 * NetworkResponse, with the decoded body type and ApiError as the error type. A null @Query value
 * is left out of the URL, while a null @Path value makes Retrofit reject the call. Paths without a
 * leading slash resolve under the base URL's path; a leading slash resolves against the host root.
 */
package com.galridex.reader.retrofit

import com.google.gson.JsonArray
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.MembershipCourseResponse
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.home.livesessions.LiveSessionApiModel
import com.galridex.reader.models.AssessmentReportResponse
import com.galridex.reader.models.ContinueWatchingResponse
import com.galridex.reader.models.CourseSearchResponse
import com.galridex.reader.models.DownloadLiveClassNotesResponse
import com.galridex.reader.models.GraphyAiResponse
import com.galridex.reader.models.HomeFeedResponse
import com.galridex.reader.models.IPInfo
import com.galridex.reader.models.LibraryFilterModel
import com.galridex.reader.models.LiveClassResponse
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.models.QuizLeaderboardResponse
import com.galridex.reader.models.SceneCommunityResponse
import com.galridex.reader.models.SubFilterResponse
import com.galridex.reader.models.UpdateTimeResponse
import com.galridex.reader.models.ZoomMeetingResponse
import com.galridex.reader.onboarding.mvi.EmailSignUpResponse
import com.galridex.reader.onboarding.mvi.ResetPassword
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone
import com.galridex.reader.utility.AppUtils

import app.chat.LinkPreviewRequest
import linkpreview.LinkPreviewData

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

// Trailing parameters with a default value (app, deviceId, model, osversion, ...) may be left out;
// the device's own values are then sent.
interface ApiInterface {


    /**
     * The leading slash drops the base URL's path, so this asks the API host's root; the caller
     * reads ip from the decoded IPInfo.
     */
    @GET("/json")
    fun getIPInfo(): Call<IPInfo>

    /**
     * Email and password travel in the query string, not in a body, and a null one is simply
     * omitted. The default arguments are evaluated at every call from Kotlin, so the device id,
     * model and OS version are read afresh each time.
     */
    @POST("login")
    fun login_(@Query("email") emailUserName: String? = null, @Query("password") password: String? = null,
               @Query("utm_source") utmSource: String? = null,
               @Query("utm_medium") utmMedium: String? = null,
               @Query("utm_content") utmContent: String? = null,
               @Query("utm_campaign") utmCampaign: String? = null,
               @Query("app") app: String? = "android",
               @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
               @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
               @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()): Call<String>

    /**
     * HomeFeedResponse declares no fields, so Gson skips every key of the body and a success
     * yields an empty object.
     */
    @GET("content/public/store")
    fun getHomeFeedData(): Call<HomeFeedResponse>

    /**
     * This path is declared twice: this Call form and the suspend getUser both hand over the body
     * as a raw String for the caller to parse.
     */
    @GET("user/getById")
    fun getUserData(): Call<String>

    /**
     * A null visibilityType leaves visibility_type out of the query.
     */
    @GET("ai/avatar/by-visibility")
    suspend fun fetchGraphyAiUrl(@Query("visibility_type") visibilityType: String?): NetworkResponse<GraphyAiResponse, ApiError>

    @GET("user/getByRefercode")
    fun getReferralInfoById(@Query("referCode") id: String?): Call<String>

    @GET("user/getById")
    suspend fun getUser(): NetworkResponse<String, ApiError>

    @GET("user/create/scenes/url")
    suspend fun fetchSceneUrl(
    ): NetworkResponse<SceneCommunityResponse, ApiError>

    @GET("profanity")
    suspend fun fetchProfanityWords(): NetworkResponse<String, ApiError>

    /**
     * Each map entry becomes one query parameter, which Retrofit URL-encodes; an empty map sends
     * the request with no query at all.
     */
    @GET("new/checkout/coupon/best/get")
    fun getBestCoupon(@QueryMap map: Map<String, String>): Call<String>

    /**
     * A POST whose only input is the code in the query string; no request body is sent.
     */
    @POST("creditcodes/redeem")
    fun redeemCreditCode(@Query("code") code: String?): Call<String>

    @GET("content/users/courses")
    fun getContinueWatching(): Call<ContinueWatchingResponse>

    @GET("membership/checkout/v1/get")
    fun getUserMembershipExpiryInfo(@Query("membershipId") membershipId: String?): Call<String>

    @GET("content/public/membership/get")
    fun getMembership(): Call<MembershipModel>

    /**
     * The four campaign values have no defaults, so every caller passes them all, using null for
     * any to omit.
     */
    @GET("campaign/public/campaignClicks")
    fun updateUtmParamsForTracking(@Query("utm_source") utmSource: String?,
                                   @Query("utm_medium") utmMedium: String?, @Query("utm_content") utmContent: String?,
                                   @Query("utm_campaign") utmCampaign: String?): Call<String>

    /**
     * orgId fills the path segment, URL-encoded, and the answer is kept as a raw Gson JsonArray
     * rather than a model.
     */
    @GET("bs/organizations/{org_id}/categories/level/v2")
    fun getCategoryData(@Path("org_id") orgId: String?, @QueryMap map: Map<String, String>): Call<JsonArray>

    @GET("bs/organizations/{org_id}/subFilters/v3")
    fun getStoreCourse(@Path("org_id") orgId: String?, @QueryMap map: Map<String, String>): Call<SubFilterResponse>

    /**
     * Rating and review text go into the query string, where Retrofit URL-encodes them; rating is
     * a String, so the caller formats the number.
     */
    @POST("courses/{courseId}/review/add")
    fun postCourseReview(@Path("courseId") courseId: String?, @Query("rating") rating: String?, @Query("text") text: String?): Call<String>

    @GET("courses/description/{courseId}")
    fun getCourseDescription(@Path("courseId") courseId: String?, @QueryMap map: Map<String, String>): Call<String>

    @GET("courses/{courseId}/description/reviews/get")
    fun getCourseReviews(@Path("courseId") courseId: String?, @Query("limit") limit: String?, @Query("skip") skip: String?): Call<String>

    /**
     * Both values go in the query string of a POST with no body, and the answer comes back as raw
     * text.
     */
    @POST("bs/users/addLiveSession")
    fun registerFreeUserInLiveSession(@Query("liveSessionId") liveSessionId: String?, @Query("registrationMode") registrationMode: String?): Call<String>

    @GET("users/wallet/transactions/get")
    fun getUserCredits(@QueryMap map: Map<String, String>): Call<String>

    /**
     * Both ids fill path segments, and a null for either makes Retrofit reject the call before
     * anything is sent.
     */
    @GET("v1/courses/{course_id}/liveclasses/{item_id}/get")
    suspend fun fetchLiveClassDetail(@Path("course_id") course_id: String?,
                                     @Path("item_id") item_id: String?): NetworkResponse<LiveClassResponse, ApiError>


    /**
     * The page goes in the query, while the filter model is serialized as the request body by the
     * converter the Retrofit instance is built with.
     */
    @POST("livesession/get/all")
    fun getMyLiveSessionsList(@Query("page") page: String?,
                              @Body params: LiveSessionApiModel): Call<LiveSessionsListResponse>


    /**
     * This shares LiveSessionModel with the twin below; the two differ only in the public/ prefix
     * of the path.
     */
    @GET("public/livesession/get/{id}")
    suspend fun getLiveSessionMetaByid(
            @Path("id") livesessionId: String?
    ): NetworkResponse<LiveSessionModel, ApiError>

    @GET("livesession/get/{id}")
    suspend fun getLiveSessionMetaByIdForLoggedInUser(
            @Path("id") livesessionId: String?
    ): NetworkResponse<LiveSessionModel, ApiError>

    /**
     * The fixed page=library query is part of the path string, so Retrofit sends it on every call;
     * getMyLiveSessionsList passes page as an argument instead.
     */
    @POST("livesession/get/all?page=library")
    fun getSearchedLiveSessions(@Body params: LiveSessionApiModel): Call<LiveSessionsListResponse>

    /**
     * The public and logged-in list calls post the same LiveSessionApiModel body and differ only
     * in their path.
     */
    @POST("public/livesession/get/all")
    fun getLiveSessionsList(@Body liveSessionApiModel: LiveSessionApiModel): Call<LiveSessionsListResponse>

    @POST("livesession/get/all")
    fun getLiveSessionsListForLoggedInUser(@Body liveSessionApiModel: LiveSessionApiModel): Call<LiveSessionsListResponse>

    /**
     * Returns the meeting's address and SDK credentials for joining the session, decoded into
     * ZoomMeetingResponse.
     */
    @GET("livesession/{id}/join")
    fun getZoomMeetingInfo(@Path("id") livesessionId: String?): Call<ZoomMeetingResponse>

    /**
     * The leading slash resolves against the host root, so readerapi replaces the base URL's path;
     * isWebinar is a string flag in the query.
     */
    @POST("/readerapi/videos/{videoId}/recording/notes/download/url/get")
    suspend fun downloadLiveVideoNotes(
            @Path("videoId") videoId: String?,
            @Query("isWebinar") isWebinar: String?
    ): NetworkResponse<DownloadLiveClassNotesResponse, ApiError>

    /**
     * The orgId default is read from ApplicationLevel at each Kotlin call, and the parameter named
     * sort fills the type query key. Call<Any> leaves the body's shape to the caller.
     */
    @GET("bs/organizations/{org_id}/suggest")
    fun searchCourses(@Path("org_id") orgId: String? = ApplicationLevel.getInstance().getOrgId(), @Query("query") query: String? = null, @Query("type") sort: String? = null): Call<Any>

    /**
     * The query and all its filters arrive only through the map, so the caller builds every key
     * itself.
     */
    @GET("v1/users/searchData/get")
    suspend fun fetchCourseSearch(
            @QueryMap map: Map<String, String>
    ): NetworkResponse<CourseSearchResponse, ApiError>

    @GET("v1/users/circleData/get")
    fun getLibraryFilters(@QueryMap map: Map<String, String>): Call<LibraryFilterModel>

    /**
     * Call<Void> discards the body, so only the status of the POST tells the caller whether it
     * worked.
     */
    @POST("users/becomeAffiliate")
    fun becomeAffiliate(): Call<Void>


    /**
     * This path is declared three times: updateProfile_, updateProfileWithoutMVI and the suspend
     * updateProfile all send userData as one query parameter and ignore the body.
     */
    @POST("users/{user_id}/profile")
    fun updateProfile_(@Path("user_id") userId: String?, @Query("userData") userData: String?): Call<Void>


    @POST("users/{user_id}/profile")
    fun updateProfileWithoutMVI(@Path("user_id") userId: String?, @Query("userData") userData: String?): Call<Void>

    /**
     * The assessment id fills the path, paging or filter values come through the map, and the page
     * decodes into rows and a total.
     */
    @GET("assessments/{assessment_id}/org/reports")
    suspend fun fetchQuizLeaderboardDetail(
            @Path("assessment_id") assessmentId: String?,
            @QueryMap queryParams: Map<String, String>
    ): NetworkResponse<QuizLeaderboardResponse, ApiError>

    @GET("v1/assessments/{assessment_id}/users")
    suspend fun fetchQuizReportDetail(
            @Path("assessment_id") assessmentId: String?,
            @QueryMap params: Map<String, String>
    ): NetworkResponse<AssessmentReportResponse, ApiError>

    /**
     * No body is sent; every input of this POST comes from the map as query parameters.
     */
    @POST("courses/{courseId}/time/update")
    suspend fun updateTime(
            @Path("courseId") courseId: String?,
            @QueryMap params: Map<String, String>
    ): NetworkResponse<UpdateTimeResponse, ApiError>

    /**
     * The request is sent as a body through the converter, and the answer decodes straight into a
     * list of LinkPreviewData.
     */
    @POST("links/preview")
    suspend fun getLinkPreviews(@Body linkPreviewRequest: LinkPreviewRequest): NetworkResponse<List<LinkPreviewData>, ApiError>

    @GET("content/membership/courses/get")
    fun getMembershipCourses(@Query("membershipId") membershipId: String?): Call<MembershipCourseResponse>

    /**
     * The fixed deleteProfileAgree=true flag is part of the path string, so every call carries it;
     * the body is discarded.
     */
    @POST("users/{user_id}/deleteOwnProfile?deleteProfileAgree=true")
    fun deleteUserAccount(@Path("user_id") userId: String?): Call<Void>

    /**
     * This is the suspend twin of login_, with the same query parameters and defaults; the answer
     * stays a raw String for the caller to parse.
     */
    @POST("login")
    suspend fun login(@Query("email") emailUserName: String? = null, @Query("password") password: String? = null,
                      @Query("utm_source") utmSource: String? = null,
                      @Query("utm_medium") utmMedium: String? = null,
                      @Query("utm_content") utmContent: String? = null,
                      @Query("utm_campaign") utmCampaign: String? = null,
                      @Query("app") app: String? = "android",
                      @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                      @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
                      @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()
    ): NetworkResponse<String, ApiError>

    /**
     * This is the login path again: whichever of group, id_token, auth_code, userID and
     * accessToken are non-null decide what is sent, since null ones are omitted.
     */
    @POST("login")
    suspend fun socialLogin(
            @Query("group") group: String? = null,
            @Query("id_token") id_token: String? = null,
            @Query("auth_code") auth_code: String? = null,
            @Query("userID") userID: String? = null,
            @Query("accessToken") accessToken: String? = null,
            @Query("utm_source") utmSource: String? = null,
            @Query("utm_medium") utmMedium: String? = null,
            @Query("utm_content") utmContent: String? = null,
            @Query("utm_campaign") utmCampaign: String? = null,
            @Query("app") app: String? = "android",
            @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
            @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
            @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()
    ): NetworkResponse<String, ApiError>

    /**
     * A phone login on the same path; only the non-null values among group, phone and email reach
     * the server.
     */
    @POST("login")
    suspend fun loginPhone(@Query("group") group: String? = null,
                           @Query("phone") phone: String? = null,
                           @Query("email") email: String? = null,
                           @Query("utm_source") utmSource: String? = null,
                           @Query("utm_medium") utmMedium: String? = null,
                           @Query("utm_content") utmContent: String? = null,
                           @Query("utm_campaign") utmCampaign: String? = null,
                           @Query("app") app: String? = "android",
                           @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                           @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
                           @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()
    ): NetworkResponse<String, ApiError>

    /**
     * The user goes as one query string and SendEmail defaults to true; of the device values, only
     * deviceId has a default here.
     */
    @POST("users")
    suspend fun signUp(@Query("user") user: String?,
                       @Query("SendEmail") sendEmail: Boolean = true,
                       @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance())
    ): NetworkResponse<String, ApiError>

    @POST("users/emailVerify/verifyCode")
    suspend fun verifyOTPEmail(
            @Query("code") code: String?
    ): NetworkResponse<VerifyEmailPhone, ApiError>

    /**
     * otpLength is passed as a string, so the caller formats the number.
     */
    @POST("users/emailVerify/sendEmail")
    suspend fun sendOTPEmail(
            @Query("email") email: String?,
            @Query("otpLength") otpLength: String?
    ): NetworkResponse<VerifyEmailPhone, ApiError>


    /**
     * No parameter has a default, so every Kotlin caller passes all ten, using null for any it
     * wants left out of the query.
     */
    @GET("webhook/user/validate/send/otp")
    suspend fun sendOTPPhoneLogin(@Query("phone") phone: String?,
                                  @Query("token") token: String?,
                                  @Query("resend") resend: Boolean?,
                                  @Query("loginV4") loginV4: Boolean?,
                                  @Query("email") email: String?,
                                  @Query("flow") flow: String?,
                                  @Query("utm_source") utmSource: String?,
                                  @Query("utm_medium") utmMedium: String?,
                                  @Query("utm_content") utmContent: String?,
                                  @Query("utm_campaign") utmCampaign: String?
    ): NetworkResponse<VerifyEmailPhone, ApiError>

    /**
     * This shares its path with sendOTPPhone and requestPhoneOtp; this form has no defaults and
     * sends only phone, token and email.
     */
    @POST("v2/signup/mobile/sendotp")
    suspend fun sendOTPPhoneV2(@Query("phone") phone: String?,
                               @Query("token") token: String?,
                               @Query("email") email: String?
    ): NetworkResponse<VerifyEmailPhone, ApiError>

    /**
     * Every parameter defaults to null, so a call sends only the values it gives; password and
     * country are the additions over sendOTPPhoneV2.
     */
    @POST("v2/signup/mobile/sendotp")
    suspend fun sendOTPPhone(@Query("phone") phone: String? = null,
                             @Query("token") token: String? = null,
                             @Query("email") email: String? = null,
                             @Query("password") password: String? = null,
                             @Query("country") country: String? = null
    ): NetworkResponse<VerifyEmailPhone, ApiError>

    /**
     * The suspend form of the profile update; NetworkResponse<Void, ApiError> keeps no success
     * body.
     */
    @POST("users/{user_id}/profile")
    suspend fun updateProfile(@Path("user_id") userId: String?, @Query("userData") userData: String?
    ): NetworkResponse<Void, ApiError>

    /**
     * clientIP has no default yet follows parameters that do, so Kotlin callers pass it by name or
     * pass everything before it.
     */
    @POST("users/sendEmailOtp")
    suspend fun signUpWithEmailOtp(
            @Query("email") email: String? = null,
            @Query("type") type: String? = null,
            @Query("name") name: String? = null,
            @Query("clientIP") clientIP: String?,
            @Query("userData") userData: String? = null,
            @Query("app") app: String? = "android",
            @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
            @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
            @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()
    ): NetworkResponse<String, ApiError>

    /**
     * The answer decodes into EmailSignUpResponse instead of raw text, and the device values
     * default as they do in login.
     */
    @POST("users/verifyEmailOtp")
    suspend fun verifyOTPForEmailSignUp(
            @Query("email") email: String? = null,
            @Query("code") code: String? = null,
            @Query("user") user: String? = null,
            @Query("flowType") flowType: String? = null,
            @Query("app") app: String? = "android",
            @Query("deviceId") deviceId: String? = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
            @Query("model") model: String? = ApplicationLevel.getInstance().getDeviceModel(),
            @Query("osversion") osversion: String? = ApplicationLevel.getInstance().getOsVersion()
    ): NetworkResponse<EmailSignUpResponse, ApiError>

    @POST("users/resetPassword/v2")
    suspend fun resetPassword(
            @Query("email") email: String?
    ): NetworkResponse<ResetPassword, ApiError>

    /**
     * Every value defaults to null and is then omitted; nothing fills ip here, so the caller must
     * pass it.
     */
    @POST("webhook/login/otp/validate")
    suspend fun verifyOTPPhone(@Query("phone") phone: String? = null,
                               @Query("token") token: String? = null,
                               @Query("otp") otp: String? = null,
                               @Query("flow") flow: String? = null,
                               @Query("ip") ip: String? = null,
                               @Query("utm_source") utmSource: String? = null,
                               @Query("utm_medium") utmMedium: String? = null,
                               @Query("utm_content") utmContent: String? = null,
                               @Query("utm_campaign") utmCampaign: String? = null

    ): NetworkResponse<VerifyEmailPhone, ApiError>

    // Called only through data.remote.UserApiService, from Java (which passes every argument); the
    // app's code names no path for these, so they are named after its facades.
    @GET("users/{user_id}/wallet")
    suspend fun getWalletBalance(@Path("user_id") userId: String?, @Query("plans") plans: Boolean,
                                 @Query("currencyCode") currencyCode: String?): NetworkResponse<String, ApiError>

    /**
     * No defaults here: unlike login, the caller passes the app, device id, model and OS version
     * explicitly.
     */
    @POST("users/feedback")
    suspend fun submitFeedback(@Query("subject") subject: String?, @Query("message") message: String?, @Query("email") email: String?,
                               @Query("rating") rating: String?, @Query("source") source: String?, @Query("app") app: String?,
                               @Query("deviceId") deviceId: String?, @Query("model") model: String?,
                               @Query("osversion") osversion: String?): NetworkResponse<String, ApiError>

    /**
     * page and size are strings, so the caller formats the paging numbers.
     */
    @GET("users/notifications")
    suspend fun fetchNotifications(@Query("page") page: String?, @Query("size") size: String?, @Query("type") type: String?,
                                   @Query("app") app: String?, @Query("deviceId") deviceId: String?,
                                   @Query("utm_source") utmSource: String?, @Query("utm_medium") utmMedium: String?,
                                   @Query("utm_content") utmContent: String?, @Query("utm_campaign") utmCampaign: String?): NetworkResponse<String, ApiError>

    /**
     * The third declaration on the phone OTP path, adding channel, appHash and deviceId, none of
     * them with a default.
     */
    @POST("v2/signup/mobile/sendotp")
    suspend fun requestPhoneOtp(@Query("phone") phone: String?, @Query("country") country: String?, @Query("channel") channel: String?,
                                @Query("appHash") appHash: String?, @Query("deviceId") deviceId: String?): NetworkResponse<VerifyEmailPhone, ApiError>

    /**
     * amount is a String, so the caller decides how the number is formatted; the answer stays raw
     * text.
     */
    @POST("orders")
    suspend fun createOrder(@Query("itemId") itemId: String?, @Query("itemType") itemType: String?, @Query("couponCode") couponCode: String?,
                            @Query("paymentMode") paymentMode: String?, @Query("amount") amount: String?,
                            @Query("utm_source") utmSource: String?, @Query("utm_medium") utmMedium: String?,
                            @Query("utm_content") utmContent: String?, @Query("utm_campaign") utmCampaign: String?, @Query("app") app: String?,
                            @Query("deviceId") deviceId: String?, @Query("model") model: String?,
                            @Query("osversion") osversion: String?): NetworkResponse<String, ApiError>

    /**
     * Banners, categories and search take their type, platform and campaign values with no
     * defaults, and each answer is raw text for the caller to parse.
     */
    @GET("banners")
    suspend fun getBannerList(@Query("type") type: String?, @Query("platform") platform: String?,
                              @Query("utm_source") utmSource: String?, @Query("utm_medium") utmMedium: String?,
                              @Query("utm_content") utmContent: String?, @Query("utm_campaign") utmCampaign: String?, @Query("app") app: String?,
                              @Query("deviceId") deviceId: String?, @Query("model") model: String?,
                              @Query("osversion") osversion: String?): NetworkResponse<String, ApiError>

    @GET("categories")
    suspend fun getCategoryList(@Query("type") type: String?, @Query("platform") platform: String?, @Query("parentId") parentId: String?,
                                @Query("utm_source") utmSource: String?, @Query("utm_medium") utmMedium: String?,
                                @Query("utm_content") utmContent: String?, @Query("utm_campaign") utmCampaign: String?, @Query("app") app: String?,
                                @Query("deviceId") deviceId: String?, @Query("model") model: String?,
                                @Query("osversion") osversion: String?): NetworkResponse<String, ApiError>

    /**
     * Unlike banners and categories, search sends no device id, model or OS version.
     */
    @GET("search")
    suspend fun searchItems(@Query("query") query: String?, @Query("page") page: String?, @Query("type") type: String?,
                            @Query("utm_source") utmSource: String?, @Query("utm_medium") utmMedium: String?,
                            @Query("utm_content") utmContent: String?, @Query("utm_campaign") utmCampaign: String?,
                            @Query("app") app: String?): NetworkResponse<String, ApiError>
}
