package com.obvalin.structure;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;
import com.obvalin.dialog.ProgressDialog;

/**
 * The base of every screen. A screen either sets its layout in its own onCreate, or overrides
 * init, which lays it out, and render, which fills it.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(0);
        render(savedInstanceState);
    }

    /** Lays out the screen; 0 leaves it to the screen's own onCreate. */
    protected void init(int layoutResourceId) {
        if (layoutResourceId != 0) setContentView(layoutResourceId);
    }

    /** Fills the screen from the saved state or the launch extras. */
    protected void render(Bundle savedInstanceState) {
    }

    public AppManager getAppManager() {
        return AppManager.getInstance();
    }

    public void hideLoading() {
        ProgressDialog.dismiss();
    }
}
