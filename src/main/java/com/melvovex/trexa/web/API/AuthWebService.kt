package com.melvovex.trexa.web.API

import com.melvovex.trexa.web.response.AccessToken
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthWebService {
    /**
     * Every credential goes as a form field in the POST body, so it stays out of the request line;
     * grant_type is fixed in the path.
     */
    @FormUrlEncoded
    @POST("oauth/token?grant_type=password")
    fun login(@Header("Authorization") authorization: String
              , @Field("username") username: String
              , @Field("password") password: String
              , @Field("device_id") deviceId: String
              , @Field("device_name") deviceName: String
              , @Field("device_platform") devicePlatform: String): Call<AccessToken>

    /**
     * Same token endpoint as login; only the fixed grant_type differs, and the refresh token is
     * passed as a form field.
     */
    @FormUrlEncoded
    @POST("oauth/token?grant_type=refresh_token")
    fun getRefreshToken(@Header("Authorization") authorization: String,@Field("refresh_token") refreshToken: String): Call<AccessToken>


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
