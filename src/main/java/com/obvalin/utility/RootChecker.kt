package com.obvalin.utility

import java.io.File

/**
 * Tells whether the device looks rooted: an su binary in one of the usual places.
 */
object RootChecker {
    private val SU_PATHS = arrayOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk")

    @JvmStatic
    fun getStatusOfRootedDevice(): Boolean = SU_PATHS.any { File(it).exists() }
}
