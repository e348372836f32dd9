/*
 * Builds and caches one Retrofit client for the server and declares its POST endpoints.
 * getApiInterface reads the server_url resource on each call and rebuilds only when no client
 * exists yet or the address has changed, so callers may fetch it every time. Form endpoints take a
 * field map such as CommonParams.map, the two upload endpoints take a part map such as
 * MultipartParams.map, and each endpoint answers a CommonResponse that Gson converts.
 */
package com.obvalin.retrofit2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvalin.R
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap

/**
 * The server's API. Its address is the setting server_url.
 */
object RestClient {
    /**
     * The address the cached apiInterface was built for, compared on each call to decide whether
     * to rebuild.
     */
    private var baseUrl: String? = null
    private var apiInterface: ApiInterface? = null

    @JvmStatic
    fun getApiInterface(context: Context): ApiInterface {
        val url = context.getString(R.string.server_url)
        if (apiInterface == null || url != baseUrl) {
            // Answers are handled on the main thread, as Retrofit does by itself on a device.
            val mainThread = Handler(Looper.getMainLooper())
            apiInterface = Retrofit.Builder().baseUrl(url)
                .callbackExecutor { mainThread.post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiInterface::class.java)
            baseUrl = url
        }
        // Cannot be null here, because the branch above assigns it whenever it was null.
        return apiInterface!!
    }
}

/**
 * Without this, Java sees the map parameters as Map<String, ? extends String>, and Retrofit
 * refuses wildcard parameter types when it creates the service.
 */
@JvmSuppressWildcards
interface ApiInterface {
    /**
     * FormUrlEncoded with FieldMap sends each map entry as one form field.
     */
    @FormUrlEncoded
    @POST("fleet/verify_otp")
    fun verifyOTP(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/resend_otp")
    fun resendOTP(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/logout")
    fun fleetLogout(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/access_token_login")
    fun fleetAccessTokenLogin(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/signup")
    fun fleetSignUp(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/register_payout_account")
    fun registerPaytmAccount(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("tasks/edit_multiple")
    fun editMultipleTasks(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("tasks/count_for_month")
    fun viewTasksForMonth(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/wallet")
    fun getAgentWalletData(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    /**
     * Multipart with PartMap sends each entry as a part named by its key; MultipartParams.addFile
     * builds keys that also carry the file name.
     */
    @Multipart
    @POST("fleet/upload_profile_pic")
    fun uploadProfilePic(@PartMap map: Map<String, RequestBody>?): Call<CommonResponse>

    @Multipart
    @POST("upload_file")
    fun uploadFile(@PartMap map: Map<String, RequestBody>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/edit_profile")
    fun editProfile(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/view_signup")
    fun viewSignupFleet(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/edit_signup")
    fun editSignupFleet(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/team_tags")
    fun getTeamTagsOnSignup(@FieldMap map: Map<String, String>?): Call<CommonResponse>

    @FormUrlEncoded
    @POST("fleet/delete_account")
    fun deleteAccount(@FieldMap map: Map<String, String>?): Call<CommonResponse>
}
