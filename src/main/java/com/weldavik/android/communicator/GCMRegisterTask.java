/*
 * Obtains a GCM registration id off the main thread, retrying failed register calls with doubling
 * waits, and returns the id as the task result, or null if every attempt fails.
 */
package com.weldavik.android.communicator;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class GCMRegisterTask
        extends AsyncTask<Void, Void, String>
{
    private final GoogleCloudMessaging mGcm;

    public GCMRegisterTask( final Context context )
    {
        mGcm = GoogleCloudMessaging.getInstance( context );
    }

    @Override
    protected String doInBackground( final Void... params )
    {
        String registration = null;
        // Each failure doubles the timeout before sleeping, so the waits are 10, 20, 40 and so on
        // up to 640 s. The loop test admits seven attempts, made while the timeout runs from 5 s
        // to 320 s, before it returns null.
        long timeout = 5000;

        while ( timeout < TimeUnit.MINUTES.toMillis( 10 ) )
        {
            try
            {
                registration = mGcm.register( Constant.GCM_SENDER_ID );
                break;
            }
            catch ( IOException registrationFailed )
            {
                // exponential back-off.

                timeout = timeout * 2;

                try
                {
                    Thread.sleep( timeout );
                }
                catch ( InterruptedException interrupted )
                {
                    // Restore the interrupt status.

                    Thread.currentThread().interrupt();
                }
            }
        }

        return registration;
    }
}
