package com.obvalin

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.model.FleetInfo
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.BackendStandIn

/** The backend stand-in at the app's server_url, holding these records. */
fun backend(records: String): BackendStandIn {
    val url = RuntimeEnvironment.getApplication().getString(R.string.server_url)
    return BackendStandIn.start(url.substringAfterLast(':').trimEnd('/').toInt(), records)
}

/** Runs the main thread until the condition holds, as answers arrive from the network. */
fun waitUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** The host's part: the device has Play services. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/** The text of the snackbar the screen shows, or null. */
fun snackbarText(activity: Activity): String? =
    activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/** Types into the field of this id. */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** A real JPEG image file, as a camera or a gallery would give. */
fun jpegFile(file: File): File {
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/** Signs in on the phone as a login would: the session, the account and its rules. */
fun signIn(fleetInfo: FleetInfo, rules: String? = null) {
    val context = RuntimeEnvironment.getApplication()
    Dependencies.saveAccessToken(context, fleetInfo.access_token)
    Dependencies.saveFleetInfo(context, fleetInfo)
    Dependencies.saveAgentRules(context, rules)
    AppManager.getInstance().fleetInfo = fleetInfo
}

/**
 * FileProvider keeps its paths in a static cache, which outlives the app's data folder between
 * tests here (a device has one folder): start each test with it empty.
 */
fun resetFileProviderPaths() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}

/**
 * Utils.isClickable remembers the last click in a static, which outlives the clock of an earlier
 * test here (a device's clock only goes on): forget it, as a new process would.
 */
fun forgetEarlierClicks() = com.obvalin.utility.Utils::class.java.getDeclaredField("lastClickTime")
    .run { isAccessible = true; setLong(null, -10000L) }
