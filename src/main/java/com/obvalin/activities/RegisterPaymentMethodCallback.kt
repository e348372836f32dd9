/*
 * Handles the answer to saving payment details for PayTmDetailsActivity: success leaves the screen
 * with the updated flag set, and failure shows the message.
 */
package com.obvalin.activities

import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** Saved details close the screen as updated. */
class RegisterPaymentMethodCallback(private val activity: PayTmDetailsActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = activity.performBackAction(true)

    override fun failure(message: String) = Utils.snackBar(activity, message)
}
