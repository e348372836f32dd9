package com.obvalin.location

/**
 * The last known position of the device, sent with the login.
 */
object LocationUtils {
    @JvmField
    var LATITUDE = 0.0

    @JvmField
    var LONGITUDE = 0.0
}
