/*
 * Callback for a push token request: the token, or failure.
 */
package com.obvalin.fcm

interface FCMTokenInterface {
    fun onTokenReceived(token: String)
    fun onFailure()
}
