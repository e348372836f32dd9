/*
 * Runs SignUpActivity under Robolectric, taps sign-up with all seven fields empty, and expects
 * each field to show the "Required" error while the button keeps its idle label and stays
 * clickable.
 */
package com.obvalin.activities

import android.widget.Button
import android.widget.EditText
import com.obvalin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {

    @Test
    fun emptyFormMarksEveryFieldRequiredAndSendsNothing() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btnSignUp)
        button.performClick()
        for (id in listOf(R.id.metFirstName, R.id.metLastName, R.id.metUserName, R.id.metEmail, R.id.metPhone,
                R.id.metPassword, R.id.metConfirmPassword)) {
            // The error is a CharSequence, so toString makes it comparable with the string; a
            // field with no error gives null and fails the assertion.
            assertEquals("Required", activity.findViewById<EditText>(id).error?.toString())
        }
        // registerUserOnServer would have switched the button to "Signing up…" and locked it
        assertEquals("Sign up", button.text.toString())
        assertTrue(button.isClickable)
    }
}
