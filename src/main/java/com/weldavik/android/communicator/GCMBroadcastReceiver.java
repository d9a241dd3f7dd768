/*
 * Reacts to push messages. onReceive drops empty messages and any message that arrives while no
 * account token is stored, and sends those whose collapse key is "passcode" to receivePasscode.
 * That method prunes and stores the passcode in the local passcodes table, then posts a
 * notification if the preferences allow. It also sends a synchronous local broadcast carrying the
 * code. While no token is stored, notRegistered starts cleanup: it unregisters from GCM, or, if an
 * old token remains, asks the backend through Volley to delete the registration. sPreferences and
 * sQueue are static, lazily created and shared by every receiver instance.
 */
package com.weldavik.android.communicator;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Dispatches messages as received by Google Cloud Messaging.
 */
public class GCMBroadcastReceiver
        extends BroadcastReceiver
{
    public static final String KEY_PASSCODE = "passcode";

    private static SharedPreferences sPreferences;
    private static RequestQueue sQueue;

    /** {@inheritDoc} */
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        // This is set before anything else because notRegistered, gcmUnregister, serverUnregister
        // and receivePasscode all read it.
        if ( sPreferences == null )
        {
            sPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        }

        final Bundle params = intent.getExtras();
        final GoogleCloudMessaging gcm =
                GoogleCloudMessaging.getInstance( context );

        // The checks short-circuit, so the cleanup inside notRegistered only runs for non-empty
        // messages, and a message arriving with no token is dropped either way.
        if ( params == null || params.isEmpty() || notRegistered( context, gcm ) )
        {
            return;
        }

        // Only plain data messages are handled; the deleted-messages and send-error types fall
        // through without action.
        switch ( gcm.getMessageType( intent ) )
        {
            case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                // collapse_key names the payload kind; any key other than "passcode" is only
                // logged.
                final String key = params.getString( "collapse_key" );

                if ( KEY_PASSCODE.equals( key ) )
                {
                    receivePasscode( context, params );
                }
                else
                {
                    Log.w( Constant.TAG, "Unhandled collapse key: \"" + key + "\"" );
                }

                break;
        }
    }

    private void receivePasscode( final Context context, final Bundle data )
    {
        // If no database is returned, this is only logged, and then no notification or broadcast
        // is sent either.
        final SQLiteDatabase db = new SQLiteOpener( context ).getWritableDatabase();

        if ( db == null )
        {
            Log.w( Constant.TAG, "Could not connect to DB!" );
        }
        else
        {
            // Drop passcodes older than two days.

            final long expiredAge = System.currentTimeMillis() -
                                    TimeUnit.DAYS.toMillis( 2 );

            // Rows older than two days are removed before each insert. For example, with now =
            // 1,000,000,000,000 ms, the cutoff is 999,827,200,000, and rows whose age is below
            // that go.
            db.delete(
                    "passcodes",
                    "age < ?",
                    new String[]{ Long.toString( expiredAge ) } );

            final String passcode = data.getString( KEY_PASSCODE );

            final ContentValues passcodeValues = new ContentValues( 2 );

            passcodeValues.put( "passcode", passcode );
            // The age is stored as the message's "age" extra provides it; getString yields null
            // for a missing key.
            passcodeValues.put( "age", data.getString( "age" ) );

            db.insert( "passcodes", null, passcodeValues );
            db.close();

            // Notifications and vibration both default to on, while sound stays off unless a sound
            // URI was saved under PREF_PASSCODE_SOUND.
            if ( sPreferences.getBoolean( Constant.PREF_PASSCODE_NOTIFY, true ) )
            {
                final NotificationCompat.Builder notification =
                        new NotificationCompat.Builder( context );

                notification.setSmallIcon( R.drawable.ic_action_gift );
                notification.setContentTitle( "Ingress Passcode" );
                notification.setContentText( "Passcode: " + passcode );
                // The action button carries the passcode to ClipboardAndLaunchActivity, while
                // tapping the body opens MainActivity on the passcode list.
                notification.addAction(
                        R.drawable.ic_action_copy,
                        "Start Ingress",
                        getClipboardIntent( context, passcode ) );

                notification.setContentIntent(
                        getRecentPasscodesIntent( context ) );

                if ( sPreferences.getBoolean(
                        Constant.PREF_PASSCODE_VIBRATE, true ) )
                {
                    notification.setDefaults( Notification.DEFAULT_VIBRATE );
                }

                final String sound = sPreferences.getString(
                        Constant.PREF_PASSCODE_SOUND, null );

                if ( sound != null )
                {
                    notification.setSound( Uri.parse( sound ) );
                }

                final NotificationManager manager = (NotificationManager)
                        context.getSystemService( Context.NOTIFICATION_SERVICE );

                // Reusing NOTIFICATION_PASSCODE replaces any earlier passcode notification.
                manager.notify(
                        Constant.NOTIFICATION_PASSCODE, notification.build() );
            }

            final Intent intent = new Intent( Constant.BROADCAST_PASSCODE_CHANGE );

            intent.putExtra( Intent.EXTRA_TEXT, passcode );

            // sendBroadcastSync delivers to registered local receivers before it returns, and the
            // broadcast goes out whether or not a notification was posted.
            LocalBroadcastManager.getInstance( context ).sendBroadcastSync( intent );
        }
    }

    /**
     * If unregister throws, PREF_GCM_REG_ID is kept, so the next message that arrives with no
     * token tries again.
     */
    private static void gcmUnregister( final GoogleCloudMessaging gcm )
    {
        try
        {
            gcm.unregister();

            sPreferences.edit()
                    .remove( Constant.PREF_GCM_REG_ID )
                    .commit();
        }
        catch ( IOException ignore )
        {
        }
    }

    private static PendingIntent getClipboardIntent(
            final Context context, final String passcode )
    {
        final Intent intent = new Intent(
                context, ClipboardAndLaunchActivity.class );

        intent.putExtra( Intent.EXTRA_TEXT, passcode );

        // On Jelly Bean and later, the clipboard activity is placed on top of the parent
        // activities declared for MainActivity.
        return getPendingIntent( context, MainActivity.class, intent );
    }

    private static PendingIntent getRecentPasscodesIntent(
            final Context context )
    {
        final Intent intent = new Intent(
                context, MainActivity.class );

        // The extra is the string resource id of the passcodes drawer row, the same value as
        // DrawerManager.PASSCODES.
        intent.putExtra( Constant.EXTRA_MENU_ITEM, R.string.passcodes );

        return getPendingIntent( context, MainActivity.class, intent );
    }

    private static PendingIntent getPendingIntent(
            final Context context, final Class<? extends Activity> caller, final Intent target )
    {
        final PendingIntent intent;

        // From Jelly Bean on, a TaskStackBuilder gives the opened activity a back stack of
        // declared parents; older versions launch the target alone.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            final TaskStackBuilder stack = TaskStackBuilder.create( context );

            stack.addParentStack( caller );

            stack.addNextIntent( target );

            // FLAG_UPDATE_CURRENT writes the newest extras, and so the newest passcode, into an
            // existing matching PendingIntent. FLAG_ONE_SHOT lets it fire only once.
            intent = stack.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_ONE_SHOT );
        }
        else
        {
            intent = PendingIntent.getActivity(
                    context,
                    0,
                    target,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_ONE_SHOT );
        }

        return intent;
    }

    private static boolean notRegistered(
            final Context context, final GoogleCloudMessaging gcm )
    {
        // The presence of the current account token alone counts as registered; no server check is
        // made.
        String token = sPreferences.getString(
                Constant.PREF_GOOGLE_ACCOUNT_TOKEN, null );

        final boolean unregistered;

        if ( token != null )
        {
            // Device is registered.

            unregistered = false;
        }
        else
        {
            // This returns true even while cleanup is still pending, so the caller drops the
            // message however the cleanup ends.
            unregistered = true;

            token = sPreferences.getString(
                    Constant.PREF_OLD_GOOGLE_ACCOUNT_TOKEN, null );

            if ( token == null )
            {
                // No token at all—unregister from GCM.

                gcmUnregister( gcm );
            }
            else
            {
                // Stale token—remove the registration server-side.

                serverUnregister( context, token );
            }
        }

        return unregistered;
    }

    private static void serverUnregister(
            final Context context, final String token )
    {
        // The queue is created once, from the first context passed in, and kept for the life of
        // the process.
        if ( sQueue == null )
        {
            // lazy init

            sQueue = Volley.newRequestQueue( context );
        }

        // The old token authenticates the delete as a bearer credential.
        final Map<String, String> headers = ImmutableMap.of(
                "Authorization", "Bearer " + token );

        // The stored GCM registration id becomes the last path segment of the DELETE URL.
        final String registration =
                sPreferences.getString( Constant.PREF_GCM_REG_ID, null );

        // The response arrives on the main thread, so this does not wait for it. On failure the
        // old token and registration id stay, so the next message retries the delete.
        sQueue.add( new JsonObjectRequest(
                Request.Method.DELETE,
                Constant.API_ENDPOINT_GCM_REGISTRATION + "/" + registration,
                null,
                headers,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse( final JSONObject response )
                    {
                        // On success, both the registration id and the old token are removed, so
                        // later messages with no token take the gcmUnregister path.
                        final SharedPreferences.Editor editor =
                                GCMBroadcastReceiver.sPreferences.edit();

                        editor.remove( Constant.PREF_GCM_REG_ID );
                        editor.remove( Constant.PREF_OLD_GOOGLE_ACCOUNT_TOKEN );

                        editor.commit();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse( final VolleyError error )
                    {
                        // Nothing to do—remains registered server-side.
                    }
                } )
        );
    }
}
