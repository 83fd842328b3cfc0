package com.galridex.reader.retrofit;

import com.google.gson.JsonArray;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.MembershipCourseResponse;
import com.galridex.reader.entities.MembershipModel;
import com.galridex.reader.home.livesessions.LiveSessionApiModel;
import com.galridex.reader.models.AssessmentReportResponse;
import com.galridex.reader.models.ContinueWatchingResponse;
import com.galridex.reader.models.CourseSearchResponse;
import com.galridex.reader.models.DownloadLiveClassNotesResponse;
import com.galridex.reader.models.GraphyAiResponse;
import com.galridex.reader.models.HomeFeedResponse;
import com.galridex.reader.models.IPInfo;
import com.galridex.reader.models.LibraryFilterModel;
import com.galridex.reader.models.LiveClassResponse;
import com.galridex.reader.models.LiveSessionModel;
import com.galridex.reader.models.LiveSessionsListResponse;
import com.galridex.reader.models.QuizLeaderboardResponse;
import com.galridex.reader.models.SceneCommunityResponse;
import com.galridex.reader.models.SubFilterResponse;
import com.galridex.reader.models.UpdateTimeResponse;
import com.galridex.reader.models.ZoomMeetingResponse;
import com.galridex.reader.onboarding.mvi.EmailSignUpResponse;
import com.galridex.reader.onboarding.mvi.ResetPassword;
import com.galridex.reader.onboarding.mvi.VerifyEmailPhone;
import com.galridex.reader.utility.AppUtils;

import app.chat.LinkPreviewRequest;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiInterface {


    @GET("/json")
    Call<IPInfo> getIPInfo();

    @POST("login")
    Call<String> login_(@Query("email") String emailUserName, @Query("password") String password,
                        @Query("utm_source") String utmSource,
                        @Query("utm_medium") String utmMedium,
                        @Query("utm_content") String utmContent,
                        @Query("utm_campaign") String utmCampaign,
                        @Query("app") String app,
                        @Query("deviceId") String deviceId,
                        @Query("model") String model,
                        @Query("osversion") String osversion);

    @GET("content/public/store")
    Call<HomeFeedResponse> getHomeFeedData();

    @GET("user/getById")
    Call<String> getUserData();

    @GET("ai/avatar/by-visibility")
    Object fetchGraphyAiUrl(@Query("visibility_type") String visibilityType,
                            Continuation<? super NetworkResponse<GraphyAiResponse, ApiError>> continuation);

    @GET("user/getByRefercode")
    Call<String> getReferralInfoById(@Query("referCode") String id);

    @GET("user/getById")
    Object getUser(Continuation<? super NetworkResponse<String, ApiError>> continuation);

    @GET("user/create/scenes/url")
    Object fetchSceneUrl(
            Continuation<? super NetworkResponse<SceneCommunityResponse, ApiError>> continuation
    );

    @GET("profanity")
    Object fetchProfanityWords(Continuation<? super NetworkResponse<String, ApiError>> continuation);

    @GET("new/checkout/coupon/best/get")
    Call<String> getBestCoupon(@QueryMap Map<String, String> map);

    @POST("creditcodes/redeem")
    Call<String> redeemCreditCode(@Query("code") String code);

    @GET("content/users/courses")
    Call<ContinueWatchingResponse> getContinueWatching();

    @GET("membership/checkout/v1/get")
    Call<String> getUserMembershipExpiryInfo(@Query("membershipId") String membershipId);

    @GET("content/public/membership/get")
    Call<MembershipModel> getMembership();

    @GET("campaign/public/campaignClicks")
    Call<String> updateUtmParamsForTracking(@Query("utm_source") String utmSource,
                                            @Query("utm_medium") String utmMedium, @Query("utm_content") String utmContent,
                                            @Query("utm_campaign") String utmCampaign);

    @GET("bs/organizations/{org_id}/categories/level/v2")
    Call<JsonArray> getCategoryData(@Path("org_id") String orgId, @QueryMap Map<String, String> map);

    @GET("bs/organizations/{org_id}/subFilters/v3")
    Call<SubFilterResponse> getStoreCourse(@Path("org_id") String orgId, @QueryMap Map<String, String> map);

    @POST("courses/{courseId}/review/add")
    Call<String> postCourseReview(@Path("courseId") String courseId, @Query("rating") String rating, @Query("text") String text);

    @GET("courses/description/{courseId}")
    Call<String> getCourseDescription(@Path("courseId") String courseId, @QueryMap Map<String, String> map);

    @GET("courses/{courseId}/description/reviews/get")
    Call<String> getCourseReviews(@Path("courseId") String courseId, @Query("limit") String limit, @Query("skip") String skip);

    @POST("bs/users/addLiveSession")
    Call<String> registerFreeUserInLiveSession(@Query("liveSessionId") String liveSessionId, @Query("registrationMode") String registrationMode);

    @GET("users/wallet/transactions/get")
    Call<String> getUserCredits(@QueryMap Map<String, String> map);

    @GET("v1/courses/{course_id}/liveclasses/{item_id}/get")
    Object fetchLiveClassDetail(@Path("course_id") String course_id,
                                @Path("item_id") String item_id,
                                Continuation<? super NetworkResponse<LiveClassResponse, ApiError>> continuation);


    @POST("livesession/get/all")
    Call<LiveSessionsListResponse> getMyLiveSessionsList(@Query("page") String page,
                                                         @Body LiveSessionApiModel params);


    @GET("public/livesession/get/{id}")
    Object getLiveSessionMetaByid(
            @Path("id") String livesessionId,
            Continuation<? super NetworkResponse<LiveSessionModel, ApiError>> continuation
    );

    @GET("livesession/get/{id}")
    Object getLiveSessionMetaByIdForLoggedInUser(
            @Path("id") String livesessionId,
            Continuation<? super NetworkResponse<LiveSessionModel, ApiError>> continuation
    );

    @POST("livesession/get/all?page=library")
    Call<LiveSessionsListResponse> getSearchedLiveSessions(@Body LiveSessionApiModel params);

    @POST("public/livesession/get/all")
    Call<LiveSessionsListResponse> getLiveSessionsList(@Body LiveSessionApiModel liveSessionApiModel);

    @POST("livesession/get/all")
    Call<LiveSessionsListResponse> getLiveSessionsListForLoggedInUser(@Body LiveSessionApiModel liveSessionApiModel);

    @GET("livesession/{id}/join")
    Call<ZoomMeetingResponse> getZoomMeetingInfo(@Path("id") String livesessionId);

    @POST("/readerapi/videos/{videoId}/recording/notes/download/url/get")
    Object downloadLiveVideoNotes(
            @Path("videoId") String videoId,
            @Query("isWebinar") String isWebinar,
            Continuation<? super NetworkResponse<DownloadLiveClassNotesResponse,ApiError>> callback
    );

    @GET("bs/organizations/{org_id}/suggest")
    Call<Object> searchCourses(@Path("org_id") String orgId, @Query("query") String query, @Query("type") String sort);

    @GET("v1/users/searchData/get")
    Object fetchCourseSearch(
            @QueryMap Map<String, String> map,
            Continuation<? super NetworkResponse<CourseSearchResponse, ApiError>> continuation
    );

    @GET("v1/users/circleData/get")
    Call<LibraryFilterModel> getLibraryFilters(@QueryMap Map<String, String> map);

    @POST("users/becomeAffiliate")
    Call<Void> becomeAffiliate();


    @POST("users/{user_id}/profile")
    Call<Void> updateProfile_(@Path("user_id") String userId, @Query("userData") String userData);


    @POST("users/{user_id}/profile")
    Call<Void> updateProfileWithoutMVI(@Path("user_id") String userId, @Query("userData") String userData);

    @GET("assessments/{assessment_id}/org/reports")
    Object fetchQuizLeaderboardDetail(
            @Path("assessment_id") String assessmentId,
            @QueryMap Map<String, String> queryParams,
            Continuation<? super NetworkResponse<QuizLeaderboardResponse, ApiError>> continuation
    );

    @GET("v1/assessments/{assessment_id}/users")
    Object fetchQuizReportDetail(
            @Path("assessment_id") String assessmentId,
            @QueryMap Map<String, String> params,
            Continuation<? super NetworkResponse<AssessmentReportResponse, ApiError>> continuation
    );

    @POST("courses/{courseId}/time/update")
    Object updateTime(
            @Path("courseId") String courseId,
            @QueryMap Map<String, String> params,
            Continuation<? super NetworkResponse<UpdateTimeResponse, ApiError>> continuation
    );

    @POST("links/preview")
    Object getLinkPreviews(@Body LinkPreviewRequest linkPreviewRequest, Continuation<? super NetworkResponse<? extends List<Object>, ApiError>> continuation);

    @GET("content/membership/courses/get")
    Call<MembershipCourseResponse> getMembershipCourses(@Query("membershipId") String membershipId);

    @POST("users/{user_id}/deleteOwnProfile?deleteProfileAgree=true")
    Call<Void> deleteUserAccount(@Path("user_id") String userId);

    @POST("login")
    Object login(@Query("email") String emailUserName, @Query("password") String password,
                 @Query("utm_source") String utmSource,
                 @Query("utm_medium") String utmMedium,
                 @Query("utm_content") String utmContent,
                 @Query("utm_campaign") String utmCampaign,
                 @Query("app") String app,
                 @Query("deviceId") String deviceId,
                 @Query("model") String model,
                 @Query("osversion") String osversion,
                 Continuation<? super NetworkResponse<String, ApiError>> continuation
    );

    @POST("login")
    Object socialLogin(
            @Query("group") String group,
            @Query("id_token") String id_token,
            @Query("auth_code") String auth_code,
            @Query("userID") String userID,
            @Query("accessToken") String accessToken,
            @Query("utm_source") String utmSource,
            @Query("utm_medium") String utmMedium,
            @Query("utm_content") String utmContent,
            @Query("utm_campaign") String utmCampaign,
            @Query("app") String app,
            @Query("deviceId") String deviceId,
            @Query("model") String model,
            @Query("osversion") String osversion,
            Continuation<? super NetworkResponse<String, ApiError>> continuation
    );

    @POST("login")
    Object loginPhone(@Query("group") String group,
                      @Query("phone") String phone,
                      @Query("email") String email,
                      @Query("utm_source") String utmSource,
                      @Query("utm_medium") String utmMedium,
                      @Query("utm_content") String utmContent,
                      @Query("utm_campaign") String utmCampaign,
                      @Query("app") String app,
                      @Query("deviceId") String deviceId,
                      @Query("model") String model,
                      @Query("osversion") String osversion,
                      Continuation<? super NetworkResponse<String, ApiError>> continuation
    );

    @POST("users")
    Object signUp(@Query("user") String user,
                  @Query("SendEmail") boolean sendEmail,
                  @Query("deviceId") String deviceId,
                  Continuation<? super NetworkResponse<String, ApiError>> continuation
    );

    @POST("users/emailVerify/verifyCode")
    Object verifyOTPEmail(
            @Query("code") String code,
            Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation
    );

    @POST("users/emailVerify/sendEmail")
    Object sendOTPEmail(
            @Query("email") String email,
            @Query("otpLength") String otpLength,
            Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation
    );


    @GET("webhook/user/validate/send/otp")
    Object sendOTPPhoneLogin(@Query("phone") String phone,
                             @Query("token") String token,
                             @Query("resend") Boolean resend,
                             @Query("loginV4") Boolean loginV4,
                             @Query("email") String email,
                             @Query("flow") String flow,
                             @Query("utm_source") String utmSource,
                             @Query("utm_medium") String utmMedium,
                             @Query("utm_content") String utmContent,
                             @Query("utm_campaign") String utmCampaign,
                             Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation
    );

    @POST("v2/signup/mobile/sendotp")
    Object sendOTPPhoneV2(@Query("phone") String phone,
                          @Query("token") String token,
                          @Query("email") String email,
                          Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation
    );

    @POST("v2/signup/mobile/sendotp")
    Object sendOTPPhone(@Query("phone") String phone,
                        @Query("token") String token,
                        @Query("email") String email,
                        @Query("password") String password,
                        @Query("country") String country,
                        Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation
    );

    @POST("users/{user_id}/profile")
    Object updateProfile(@Path("user_id") String userId, @Query("userData") String userData,
                         Continuation<? super NetworkResponse<Void, ApiError>> continuation
    );

    @POST("users/sendEmailOtp")
    Object signUpWithEmailOtp(
            @Query("email") String email,
            @Query("type") String type,
            @Query("name") String name,
            @Query("clientIP") String clientIP,
            @Query("userData") String userData,
            @Query("app") String app,
            @Query("deviceId") String deviceId,
            @Query("model") String model,
            @Query("osversion") String osversion,
            Continuation<? super NetworkResponse<String, ApiError>> continuation
    );

    @POST("users/verifyEmailOtp")
    Object verifyOTPForEmailSignUp(
            @Query("email") String email,
            @Query("code") String code,
            @Query("user") String user,
            @Query("flowType") String flowType,
            @Query("app") String app,
            @Query("deviceId") String deviceId,
            @Query("model") String model,
            @Query("osversion") String osversion,
            Continuation<? super NetworkResponse<EmailSignUpResponse, ApiError>> continuation
    );

    @POST("users/resetPassword/v2")
    Object resetPassword(
            @Query("email") String email,
            Continuation<? super NetworkResponse<ResetPassword, ApiError>> continuation
    );

    @POST("webhook/login/otp/validate")
    Object verifyOTPPhone(@Query("phone") String phone,
                          @Query("token") String token,
                          @Query("otp") String otp,
                          @Query("flow") String flow,
                          @Query("ip") String ip,
                          @Query("utm_source") String utmSource,
                          @Query("utm_medium") String utmMedium,
                          @Query("utm_content") String utmContent,
                          @Query("utm_campaign") String utmCampaign,
                          Continuation<? super NetworkResponse<VerifyEmailPhone, ApiError>> continuation

    );



// Default-argument helpers: each set bit in mask replaces the matching parameter with its default value.
abstract class ApiInterfaceDefaults {

    public static Object login$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  String str10,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: login");
        }
        return apiInterface.login((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? null : str6, (mask & 64) != 0 ? "android" : str7, (mask & 128) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str8, (mask & 256) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str9, (mask & 512) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str10, continuation);
    }

    public static Object loginPhone$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  String str10,  String str11,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loginPhone");
        }
        return apiInterface.loginPhone((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? null : str6, (mask & 64) != 0 ? null : str7, (mask & 128) != 0 ? "android" : str8, (mask & 256) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str9, (mask & 512) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str10, (mask & 1024) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str11, continuation);
    }

    public static Call loginWithoutMVI$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  String str10,  int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: login_");
        }
        return apiInterface.login_((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? null : str6, (mask & 64) != 0 ? "android" : str7, (mask & 128) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str8, (mask & 256) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str9, (mask & 512) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str10);
    }

    public static Object signUp$default( ApiInterface apiInterface,  String str,  boolean z,  String str2,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: signUp");
        }
        if ((mask & 2) != 0) {
            z = true;
        }
        return apiInterface.signUp(str, z, (mask & 4) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str2, continuation);
    }

    public static Object signUpWithEmailOtp$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: signUpWithEmailOtp");
        }
        return apiInterface.signUpWithEmailOtp((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? "android" : str6, (mask & 64) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str7, (mask & 128) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str8, (mask & 256) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str9, continuation);
    }

    public static Object verifyOTPForEmailSignUp$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: verifyOTPForEmailSignUp");
        }
        return apiInterface.verifyOTPForEmailSignUp((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? "android" : str5, (mask & 32) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str6, (mask & 64) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str7, (mask & 128) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str8, continuation);
    }

    public static Object socialLogin$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  String str10,  String str11,  String str12,  String str13,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: socialLogin");
        }
        return apiInterface.socialLogin((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? null : str6, (mask & 64) != 0 ? null : str7, (mask & 128) != 0 ? null : str8, (mask & 256) != 0 ? null : str9, (mask & 512) != 0 ? "android" : str10, (mask & 1024) != 0 ? AppUtils.getDeviceId(ApplicationLevel.getInstance()) : str11, (mask & 2048) != 0 ? ApplicationLevel.getInstance().getDeviceModel() : str12, (mask & 4096) != 0 ? ApplicationLevel.getInstance().getOsVersion() : str13, continuation);
    }

    public static Object verifyOTPPhone$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  String str6,  String str7,  String str8,  String str9,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: verifyOTPPhone");
        }
        return apiInterface.verifyOTPPhone((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, (mask & 32) != 0 ? null : str6, (mask & 64) != 0 ? null : str7, (mask & 128) != 0 ? null : str8, (mask & 256) != 0 ? null : str9, continuation);
    }

    public static Object sendOTPPhone$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  String str4,  String str5,  Continuation continuation, int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: sendOTPPhone");
        }
        return apiInterface.sendOTPPhone((mask & 1) != 0 ? null : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3, (mask & 8) != 0 ? null : str4, (mask & 16) != 0 ? null : str5, continuation);
    }

    public static Call searchCourses$default( ApiInterface apiInterface,  String str,  String str2,  String str3,  int mask,  Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: searchCourses");
        }
        return apiInterface.searchCourses((mask & 1) != 0 ? ApplicationLevel.getInstance().getOrgId() : str, (mask & 2) != 0 ? null : str2, (mask & 4) != 0 ? null : str3);
    }
}
}
