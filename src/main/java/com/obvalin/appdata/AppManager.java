/*
 * One shared AppManager keeps the signed-in agent's FleetInfo in memory and carries actions that
 * several screens use: file upload, the logout question and the logout itself. The cached info is
 * set from outside and cleared by logout. callTaskas falls back to the copy Dependencies keeps on
 * the phone when the cache is empty. askUserToLogout ends in logout only after the server accepts.
 * logout then clears both the stored session and the cache before it starts the entry screen in a
 * fresh task.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.R;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import java.io.File;

/**
 * The app-wide state and actions that more than one screen shares.
 */
public class AppManager {
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static AppManager instance;
    /**
     * In-memory copy of the agent; null until setFleetInfo is called and null again after logout.
     */
    private FleetInfo fleetInfo;

    public static AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    /** Analytics are not part of this build: the event goes to the log. */
    public void logFirebaseEvent(String event) {
        Log.i("FirebaseEvent", event);
    }

    public boolean isCachingEnable(Context context) {
        return context.getResources().getBoolean(R.bool.caching_enabled);
    }

    public boolean isNetworkOrCacheEnableForTask(Context context) {
        // True when the device is online or when the build turns caching on, so a task goes ahead
        // offline only in caching builds.
        return NetworkUtils.isDeviceOnline(context) || isCachingEnable(context);
    }

    public boolean isEnglishLanguage(Context context) {
        return Dependencies.getLocale(context).getLanguage().equals("en");
    }

    /** The fleet's own word for a task, or the default one. */
    public String callTaskas(Context context) {
        // Prefers the cached info and reads the stored copy only when the cache is null. An empty
        // call_tasks_as falls through to the task_en string.
        FleetInfo info = fleetInfo != null ? fleetInfo : Dependencies.getFleetInfo(context);
        if (info != null && !Utils.isEmpty(info.call_tasks_as)) return info.call_tasks_as;
        return context.getString(R.string.task_en);
    }

    /** Uploads a file to the server and hands its URL to the listener. */
    public void uploadFile(Activity activity, String filePath, String folder, AWSUploadListener listener) {
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("folder", folder)
                .addFile("file", new File(filePath))
                .build();
        // The request runs asynchronously. The listener hears either the url from the response
        // data or onError, through ResponseResolver's callbacks.
        RestClient.getApiInterface(activity).uploadFile(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity) {
                    @Override
                    public void success(CommonResponse response) {
                        listener.onSuccess(response.getDataString("url"));
                    }

                    @Override
                    public void failure(String message) {
                        listener.onError();
                    }
                });
    }

    /** Asks to log out; on yes the session ends on the server and on the phone. */
    public void askUserToLogout(Activity activity) {
        logFirebaseEvent("task_list_action_icon_logout");
        new OptionsDialog.Builder(activity)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        // The spinner stays up until the server answers, and both outcomes dismiss
                        // it before doing anything else.
                        ProgressDialog.show(activity);
                        CommonParams params = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity)).build();
                        RestClient.getApiInterface(activity).fleetLogout(params.getMap())
                                .enqueue(new ResponseResolver<CommonResponse>(activity) {
                                    @Override
                                    public void success(CommonResponse response) {
                                        ProgressDialog.dismiss();
                                        // The local logout runs only after the server accepted the
                                        // logout. On failure the session stays and the server's
                                        // message is shown.
                                        logout(activity);
                                    }

                                    @Override
                                    public void failure(String message) {
                                        ProgressDialog.dismiss();
                                        Utils.snackBar(activity, message);
                                    }
                                });
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                        logFirebaseEvent("task_list_action_icon_logout_no");
                    }
                })
                .build()
                .show();
    }

    /** Ends the session on the phone and goes back to the entry screen. */
    public void logout(Activity activity) {
        Dependencies.clearSession(activity);
        // Clearing the cache as well keeps callTaskas and getFleetInfo from returning the old
        // agent, since clearSession has already removed the stored copy.
        fleetInfo = null;
        Intent intent = new Intent(activity, SignUpActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
