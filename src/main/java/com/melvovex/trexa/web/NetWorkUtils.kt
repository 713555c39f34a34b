package com.melvovex.trexa.web

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.melvovex.trexa.common.Prefs
import com.melvovex.trexa.web.API.AuthWebService
import com.melvovex.trexa.web.API.WebServices
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Retrofit clients on the saved server address. WebServices calls carry the stored access token as
 * a Bearer header; the token calls of AuthWebService carry their own header.
 */
class NetWorkUtils private constructor(context: Context, timeoutSeconds: Long) {
    private val prefs = Prefs(context.applicationContext)

    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder()
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val token = prefs.getAccessToken()
                if (token == null || request.header("Authorization") != null) chain.proceed(request)
                else chain.proceed(request.newBuilder().header("Authorization", "Bearer " + token.access_token).build())
            }.build()
        // Callbacks of enqueued calls run on the main thread, as they do on Android.
        Retrofit.Builder().baseUrl(prefs.getServerUrl()).client(client)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create()).build()
    }

    val webCall: WebServices by lazy { retrofit.create(WebServices::class.java) }
    val authCall: AuthWebService by lazy { retrofit.create(AuthWebService::class.java) }

    companion object {
        private var instance: NetWorkUtils? = null
        private var syncInstance: NetWorkUtils? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): NetWorkUtils {
            return instance ?: NetWorkUtils(context!!, 30).also { instance = it }
        }

        /** The upload service's own client, with a longer read timeout for document archives. */
        @JvmStatic
        @Synchronized
        fun getSyncNetworkUtils(context: Context): NetWorkUtils {
            return syncInstance ?: NetWorkUtils(context, 120).also { syncInstance = it }
        }

        @JvmStatic
        fun getAuthServiceInstance(context: Context): NetWorkUtils = getInstance(context)

        @JvmStatic
        fun getNetworkPicasso(context: Context): Picasso = Picasso.with(context)

        @JvmStatic
        fun isInternetAvailable(context: Context?): Boolean {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun stringFromInputStream(stream: InputStream?): String {
            return stream?.use { it.bufferedReader().readText() } ?: ""
        }

        /** Drops the clients so the next call builds them on the current server address. */
        @JvmStatic
        @Synchronized
        fun release() {
            instance = null
            syncInstance = null
        }
    }
}
