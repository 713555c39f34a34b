/*
 * Declares the client's Retrofit calls for the user account, data and template sync, document and
 * template downloads, sharing links, user and document search, push registration and profile
 * updates. Each method only builds a Call; nothing is sent until the caller executes or enqueues
 * it. Paths without a leading slash resolve under the base URL's path, while a path starting with
 * a slash resolves from the host root. Most responses are raw ResponseBody objects, so parsing
 * them is left to the caller.
 */
package com.melvovex.trexa.web.API

import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.web.DocumentShareDetailsResponse
import com.melvovex.trexa.web.request.ChangePasswordRequest
import com.melvovex.trexa.web.response.DocumentHeader
import com.melvovex.trexa.web.response.PageResponse
import com.melvovex.trexa.web.response.ShareDetail
import com.melvovex.trexa.web.response.SystemUser
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface WebServices {
    @GET("api/user-account/")
    fun getCurrentUser(): Call<TrexaUser>

    @GET("api/client/sync")
    fun syncData(@Query("syncDate") syncDate: String): Call<ResponseBody>

    @GET("api/client/sync-templates")
    fun getTemplates(@Query("syncDate") lastSyncDate: String): Call<ResponseBody>

    /**
     * Retrofit leaves a null part out of the multipart body, so a document can be saved with only
     * its "document" part and no file.
     */
    @Multipart
    @POST("api/client/document-save")
    fun uploadDocument(
        @Part file: MultipartBody.Part?,
        @Part("document") document: RequestBody,
    ): Call<ResponseBody>

    @GET("api/document/current-document-status/{documentId}")
    fun getDocumentStatus(@Path("documentId") documentId: Long): Call<ResponseBody>

    @GET("public/client/document-zip")
    @Streaming
    fun getDocumentZIP(@Query("document_id") documentId: Long, @Query("include_template") include_template: Boolean//Query param for including the template
    ): Call<ResponseBody>

    @GET("public/client/document-zip")
    fun getTemplateZip(@Query("template_id") templateId: Long,@Query("include_pdf") include_pdf: Boolean): Call<ResponseBody>

    /**
     * The leading slash makes this path resolve from the host root rather than under the base
     * URL's path. The access token is sent in the query string.
     */
    @GET("/public/document/secure-view-pdf")
    fun downloadDocumentPDF(@Query("accessToken")accessToken:String, @Query("documentId")documentId:Long): Call<ResponseBody>

    @PUT("api/document-share")
    fun saveDocumentShareDetail(@Body response :DocumentShareDetailsResponse):Call<DocumentShareDetailsResponse>


    /**
     * Retrofit throws when it builds a request whose path value is null, so these nullable ids
     * must be set before the call is made.
     */
    @POST("api/document-share/generate-public-link/{documentId}")
    fun generateDocumentPublicLink(@Path("documentId") documentId :Long?):Call<ShareDetail>

    @POST("api/template-share/{templateId}")
    fun generatePublicLink(@Path("templateId") templateId :Long?):Call<ShareDetail>

    @DELETE("api/share-link/{shareDetailId}")
    fun removePublicLink(@Path("shareDetailId") shareDetailId :Long?):Call<ShareDetail>

    /**
     * exclude_me defaults to true, so callers can omit it in the usual case.
     */
    @GET("api/users/autoComplete")
    fun searchSystemUsers(@Query("search") search :String,@Query("exclude_me") excludeMe :Boolean=true):Call<List<SystemUser>>


    @GET("api/document-share/{documentId}")
    fun getDocumentShareDetail(@Path("documentId") documentId :Long?):Call<DocumentShareDetailsResponse>

    /**
     * If the caller sends only the search text, the request carries templateId=0,
     * sort=updatedDate,desc, page=0 and size=100.
     */
    @GET("api/client/get-my-documents")
    fun searchDocuments(@Query("search") search :String,@Query("templateId") templateId :Long=0,
                        @Query("sort") sort :String="updatedDate,desc",
                        @Query("page") page :Int=0,@Query("size") size :Int=100):Call<PageResponse<DocumentHeader>>

    @POST("api/client/notification/register-device")
    fun registerFCMToken(@Query("fcmToken")fcmToken :String):Call<ResponseBody>

    @GET("api/{userId}/picture")
    fun loadPicture(@Path("userId") userId :Long?):Call<ResponseBody>

    /**
     * Same endpoint as updateProfile. This variant adds the image as a second multipart part next
     * to the "user" part.
     */
    @Multipart
    @PATCH("api/{userId}/profile")
    fun updateProfileWithImage(
        @Path("userId") userId: Long?,
        @Part("user") user: RequestBody,
        @Part file: MultipartBody.Part,
    ): Call<ResponseBody>

    @Multipart
    @PATCH("api/{userId}/profile")
    fun updateProfile(@Path("userId") userId:Long?, @Part("user") user:RequestBody):Call<ResponseBody>

    @PATCH("api/change-password")
    fun changePassword(@Body request :ChangePasswordRequest):Call<ResponseBody>




}
