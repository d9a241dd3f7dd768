/*
 * Builds the settings screen from the passcode-notification preference XML, and the platform keeps
 * each choice in the default shared preferences.
 */
package com.weldavik.android.communicator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the passcode notification preferences that GCMBroadcastReceiver obeys.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_passcodes_notifications);
    }
}
