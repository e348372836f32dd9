package com.obvalin.retrofit2

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * The envelope of every answer of the server: a status (200 is success), a message and the data.
 */
class CommonResponse {
    var status: Int = 0
    var message: String? = null
    var data: JsonElement? = null

    fun <T> toResponseModel(classOfT: Class<T>): T = Gson().fromJson(data, classOfT)

    /** One text field of the data object, or null. */
    fun getDataString(key: String): String? =
        data?.takeIf { it.isJsonObject }?.asJsonObject?.get(key)?.takeUnless { it.isJsonNull }?.asString
}
