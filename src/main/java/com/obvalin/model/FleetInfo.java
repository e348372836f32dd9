/*
 * Gson fills the public fields from the server's agent JSON, and the same fields travel between
 * screens as JSON through JsonParcelable. The int flags count as true only when they equal 1, and
 * missing texts fall back to string resources.
 */
package com.obvalin.model;

import android.content.Context;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

/**
 * The signed-in agent (a fleet, in the server's words) as the server sends it.
 */
public class FleetInfo extends JsonParcelable {
    public String fleet_id;
    public String access_token;
    public String name;
    public String phone;
    public String email;
    public String fleet_image;
    public String fleet_signup_otp_message;
    /**
     * Compared with LoginDataParser.OTP_PENDING (1) to choose the OTP screen over the profile.
     */
    public int registration_status;
    public int fleet_Signup;
    public float average_rating;
    public int show_team;
    public String team_name;
    public int face_authentication;
    public String face_profile_image;
    public String call_fleet_as;
    public String call_tasks_as;
    /**
     * Boxed fields stay null when the JSON leaves them out, unlike the int fields, which default
     * to 0.
     */
    public Integer fleetType;
    public SubscriptionPlan subscriptionPlan;
    public Double walletThresholdValue;
    public int walletDifferenceThreshold;
    public boolean walletDifferenceThresholdEnabled;

    public String getFleet_id() {
        return fleet_id;
    }

    public boolean showTeam() {
        return show_team == 1;
    }

    /** The agent's team, or the "select" placeholder when there is none. */
    public String getSelectedTeam(Context context) {
        // A name of spaces only also gets the placeholder. getCallFleetAs trims nothing, so spaces
        // there count as a name.
        return team_name == null || team_name.trim().isEmpty()
                ? Restring.getString(context, R.string.select_text) : team_name;
    }

    public boolean isFaceAuthenticationEnabled() {
        return face_authentication == 1;
    }

    public boolean isFaceProfileImageAvailable() {
        return face_profile_image != null && !face_profile_image.isEmpty();
    }

    /** The fleet's own word for an agent. */
    public String getCallFleetAs(Context context) {
        return call_fleet_as == null || call_fleet_as.isEmpty()
                ? Restring.getString(context, R.string.agent) : call_fleet_as;
    }

    public boolean isWalletDifferenceThresholdEnabled() {
        return walletDifferenceThresholdEnabled;
    }

    public static class SubscriptionPlan {
        public String startDate;
        public String endDate;
        public Integer tasksCount;
        public String planName;
        public String planDescrption;
    }

    /**
     * Parcelable needs this static CREATOR by name; it rebuilds the agent from the JSON that
     * writeToParcel wrote.
     */
    public static final Creator<FleetInfo> CREATOR = creator(FleetInfo.class);
}
