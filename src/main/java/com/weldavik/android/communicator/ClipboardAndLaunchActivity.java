/*
 * Handles a tap on the passcode notification's action button. It removes that notification and
 * hands the passcode from the intent's EXTRA_TEXT to IngressManager to copy and launch. It then
 * closes itself without showing any screen.
 */
package com.weldavik.android.communicator;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Activity invoked from the passcode notification. Copies the passcode to the
 * clipboard and launches Ingress.
 */
public class ClipboardAndLaunchActivity extends Activity
{
    /** {@inheritDoc} */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        final NotificationManager notificationManager =
                (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

        // This is the same id that GCMBroadcastReceiver posts under, so the notification that
        // started this activity is the one removed.
        notificationManager.cancel( Constant.NOTIFICATION_PASSCODE );

        final IngressManager ingress = new IngressManager( this );

        try
        {
            ingress.copyPasscodeAndLaunch(
                    getIntent().getStringExtra( Intent.EXTRA_TEXT ) );
        }
        catch ( NullPointerException ex )
        {
            // copyPasscodeAndLaunch throws NullPointerException when the extra is absent; the
            // error is logged and the activity still finishes below.
            Log.e( Constant.TAG, "A passcode was expected!" );
        }

        // Finishing right away means the activity only runs the copy and launch, and never stays
        // on the back stack.
        finish();
    }
}
