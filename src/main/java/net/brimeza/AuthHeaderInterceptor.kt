package net.brimeza

import com.galridex.reader.utility.AnalyticsHelper
import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor internal constructor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val url = original.url.newBuilder()
            .addQueryParameter("orgId", AnalyticsHelper.getSessionData().orgId)
            .addQueryParameter("userId", AnalyticsHelper.getSessionData().userId)
            .addQueryParameter("authToken", AnalyticsHelper.getSessionData().authToken)
            .addQueryParameter("mobile", "mobile")
            .addQueryParameter("os", "android")
            .addQueryParameter("platform", "android")
            .addQueryParameter("version", AnalyticsHelper.getSessionData().appVersion)
            .build()

        val builder = original.newBuilder()
        if (!AnalyticsHelper.getSessionData().mircoToken.isNullOrEmpty()) {
            builder.addHeader("Authorization", AnalyticsHelper.getSessionData().mircoToken)
        }
        builder.url(url)
        val request = builder.build()
        return chain.proceed(request)
    }
}
