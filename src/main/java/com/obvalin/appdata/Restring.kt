package com.obvalin.appdata

import android.content.Context

/**
 * Every text the screens show passes through here.
 */
object Restring {
    @JvmStatic
    fun getString(context: Context?, resId: Int): String = context!!.getString(resId)
}
