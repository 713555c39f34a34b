package com.melvovex.trexa.web.API

import com.melvovex.trexa.web.response.AccessToken
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthWebService {
    /**
     * Every credential goes as a URL query parameter on a POST, so it lands in the request line,
     * not a body; grant_type is fixed in the path.
     */
    @POST("oauth/token?grant_type=password")
    fun login(@Header("Authorization") authorization: String
              , @Query("username") username: String
              , @Query("password") password: String
              , @Query("device_id") deviceId: String
              , @Query("device_name") deviceName: String
              , @Query("device_platform") devicePlatform: String): Call<AccessToken>

    /**
     * Same token endpoint as login; only the fixed grant_type differs, and the refresh token is
     * passed as a query parameter.
     */
    @POST("oauth/token?grant_type=refresh_token")
    fun getRefreshToken(@Header("Authorization") authorization: String,@Query("refresh_token") refreshToken: String): Call<AccessToken>


    @GET("public/client/status")
    fun urlStatusCheck(): Call<ResponseBody>

    /**
     * The leading slash resolves this path from the host root, dropping any path in the Retrofit
     * base URL.
     */
    @POST("/public/forgot-password")
    fun forgotPassword(@Query("email") email :String, @Query("credentialType") credentialType :String):Call<ResponseBody>

    @POST("api/oauth/logout")
    fun logout(@Header("Authorization") authorization: String): Call<String>
}
