/*
 * Puts the settings fragment in the activity's whole content area, adding it only when the
 * activity starts fresh.
 */
package com.telnevia.artboard.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import garteto.brushpanel.SettingsFragment;

/**
 * The settings screen the gallery's menu opens: it shows SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the earlier fragment by
        // itself, so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
