package com.obvalin

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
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
