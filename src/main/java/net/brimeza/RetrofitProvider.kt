/*
 * Builds Retrofit clients lazily, one per distinct base URL, all over a single shared OkHttp
 * client.
 */
package net.brimeza

import android.os.Handler
import android.os.Looper
import com.galridex.reader.retrofit.NetworkResponseAdapterFactory
import com.galridex.reader.utility.AppConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Retrofit instances for ApiInterface. The base URL is the tenant's API address (AppConfig), read
 * on every call, so a changed tenant setting takes effect at once; every request carries the
 * session through AuthHeaderInterceptor.
 */
object RetrofitProvider {

    /**
     * Created once on first use, so the interceptor and connection pool are common to every API.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(AuthHeaderInterceptor()).build()
    }

    /**
     * Keyed by the exact URL string; no entry is ever removed, so each address seen stays cached.
     */
    private val instances = HashMap<String, Retrofit>()

    /** The app's API (`readerapi/`). */
    fun getRetrofit(): Retrofit = forBaseUrl(AppConfig.getApiUrl("BASE_URL"))

    /** The micro-services' API (`t/api/`). */
    fun getSecondaryRetrofit(): Retrofit = forBaseUrl(AppConfig.getApiUrl("MICRO_URL"))

    /**
     * Synchronized because a HashMap is not built for concurrent writes, and two callers could
     * otherwise build twin instances.
     */
    @Synchronized
    private fun forBaseUrl(baseUrl: String): Retrofit = instances.getOrPut(baseUrl) {
        // Retrofit asks each converter factory in turn, so the scalars one claims String types
        // before Gson. baseUrl throws unless the address ends with a slash.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            // Callbacks answer on the main thread (as Retrofit does on a device by itself)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            // String responses are the raw body text; everything else is JSON
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(NetworkResponseAdapterFactory())
            .build()
    }
}
