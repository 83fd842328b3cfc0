/*
 * Adds the session identity and client description as query parameters to every outgoing OkHttp
 * request, and adds an Authorization header when a microservice token is set. The values are read
 * from ApplicationLevel on each call, so tokens changed by a refresh apply to the next request.
 */
package net.brimeza

import com.galridex.applicationlevel.ApplicationLevel
import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor internal constructor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // addQueryParameter appends rather than replaces, so a request that already carries one of
        // these names ends up with it twice.
        val url = original.url.newBuilder()
            .addQueryParameter("orgId", ApplicationLevel.getInstance().orgId)
            .addQueryParameter("userId", ApplicationLevel.getInstance().userId)
            .addQueryParameter("authToken", ApplicationLevel.getInstance().authToken)
            .addQueryParameter("mobile", "mobile")
            .addQueryParameter("os", "android")
            .addQueryParameter("platform", "android")
            .addQueryParameter("version", ApplicationLevel.getInstance().version)
            .build()

        val builder = original.newBuilder()
        // The header is added only when the token is neither null nor empty.
        if (!ApplicationLevel.getInstance().microserviceAuthToken.isNullOrEmpty()) {
            builder.addHeader("Authorization", ApplicationLevel.getInstance().microserviceAuthToken)
        }
        builder.url(url)
        val request = builder.build()
        return chain.proceed(request)
    }
}
