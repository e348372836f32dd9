/*
 * Fetches the Firebase Messaging registration token while the device is online, saves it through
 * Dependencies and hands it to one registered callback. setCallback stores the callback, starts a
 * 20-second timeout that reports failure, and then requests the token. When the request completes,
 * the callback gets the token, is cleared, and the timeout is removed. If the timeout fires first,
 * onFailure runs but the callback stays set, so a later completion still delivers the token.
 */
package com.obvalin.fcm

import android.content.Context
import android.os.Handler
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.obvalin.appdata.Dependencies
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils

object MyFirebaseInstanceId {
    private var fcmTokenCallback: FCMTokenInterface? = null
    private const val FCM_CALL_TIMEOUT = 20000

    /**
     * Handler() binds to the looper of the thread that first touches this object, so the timeout
     * runs on that thread.
     */
    private val handlerOs = Handler()

    fun setCallback(callback: FCMTokenInterface, context: Context) {
        // When offline nothing is stored or started, so the callback never hears back, neither
        // success nor failure.
        if (NetworkUtils.isDeviceOnline(context)) {
            FirebaseApp.initializeApp(context)
            fcmTokenCallback = callback
            startHandler()
            checkFCMToken(context)
        }
    }

    // Reports a failure if no token has arrived within the timeout
    private fun startHandler() {
        handlerOs.postDelayed({
            fcmTokenCallback?.onFailure()
        }, FCM_CALL_TIMEOUT.toLong())
    }

    private fun clearHandler() {
        // Passing null removes every pending runnable on this handler, which here is only the
        // timeout.
        handlerOs.removeCallbacksAndMessages(null)
    }

    private fun checkFCMToken(context: Context?) {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                var deviceToken = ""
                if (!task.isSuccessful) {
                    Log.e("getInstanceId failed", if (task.exception != null) task.exception.toString() else task.toString())
                    // This placeholder is saved and delivered as if it were a token.
                    deviceToken = "Not Found"
                } else {
                    if (null != task.result) deviceToken = task.result
                }
                Log.e("Device Token>>>>>>>>>>>>  ", deviceToken)
                context?.run {
                    Dependencies.saveDeviceToken(context, deviceToken)
                }
                // Clearing the callback after delivery means repeat completions or a late timeout
                // reach no one.
                fcmTokenCallback?.run {
                    onTokenReceived(deviceToken)
                    fcmTokenCallback = null
                    clearHandler()
                }
            }
    }
}
