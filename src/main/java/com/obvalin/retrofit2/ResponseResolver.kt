package com.obvalin.retrofit2

import android.app.Activity
import com.google.gson.Gson
import com.obvalin.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the server's envelope: status 200 goes to success, any other status, an unreadable
 * answer or no connection goes to failure with the message to show.
 */
abstract class ResponseResolver<T : CommonResponse>(private val activity: Activity?) : Callback<T> {

    abstract fun success(t: T)

    abstract fun failure(message: String)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body: CommonResponse? = response.body() ?: try {
            Gson().fromJson(response.errorBody()?.string(), CommonResponse::class.java)
        } catch (e: Exception) {
            null
        }
        @Suppress("UNCHECKED_CAST")
        if (response.isSuccessful && body != null && body.status == 200) success(body as T)
        else failure(body?.message ?: defaultMessage(R.string.something_went_wrong))
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        failure(defaultMessage(R.string.not_connected_to_internet_text))
    }

    private fun defaultMessage(resId: Int): String = activity?.getString(resId) ?: ""
}
