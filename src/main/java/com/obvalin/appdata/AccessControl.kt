package com.obvalin.appdata

import android.content.Context
import org.json.JSONObject

/**
 * The agent's permissions, as the server sends them at login (agent_rules, 1 allows, 0 refuses).
 * A rule that is not given allows.
 */
object AccessControl {

    @JvmStatic
    fun getAgentRules(context: Context): JSONObject? =
        Dependencies.getAgentRules(context)?.let { JSONObject(it) }

    private fun isAllowed(context: Context, rule: String): Boolean =
        getAgentRules(context)?.optInt(rule, 1) != 0

    @JvmStatic
    fun isUpdateProfilePic(context: Context) = isAllowed(context, "update_profile_pic")

    @JvmStatic
    fun isUpdateProfileData(context: Context) = isAllowed(context, "update_profile_data")

    /** A schedule can be changed only where it is editable and the agent may update schedules. */
    @JvmStatic
    fun isUpdateSchedule(context: Context, isEdit: Boolean) = isEdit && isAllowed(context, "update_schedule")
}
