/*
 * The app's main screen, which keeps a navigation drawer in step with the user's permission level
 * and submits passcodes to the server. Each PermissionManager callback (success, error, cancel)
 * ends by pushing a Permission into DrawerManager, so the drawer tracks sign-in state. A passcode
 * is sent as a PUT through a Volley queue shared by every instance of this activity. On success
 * the passcode is stored in a local SQLite table and broadcast within the app, and a 401 triggers
 * re-authentication followed by a resubmit. The database opens on the first insert and closes in
 * onDestroy.
 */
package com.weldavik.android.communicator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.collect.ImmutableMap;
import com.weldavik.android.communicator.PermissionManager.ErrorListener;
import com.weldavik.android.communicator.PermissionManager.Listener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
        implements PasscodeManager, PermissionManager.CancelledListener,
        PermissionManager.ErrorListener, PermissionManager.Listener {

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static and created lazily from the application context, so one instance is shared by every
     * MainActivity and is not tied to any single activity.
     */
    private static LocalBroadcastManager sLocalBroadcastManager;
    private static AccountManager sAccountManager;
    private static RequestQueue sQueue;
    /**
     * Created in onCreate. Sign-in, retry and GCM checks go through it, and it reports back
     * through the listener interfaces this class implements.
     */
    private PermissionManager mPermissionManager;
    private DrawerManager mDrawerManager;
    /**
     * Null until getDatabase first opens it; onDestroy closes it only if it was opened.
     */
    private SQLiteDatabase mDatabase;

    /**
     * After a cancelled sign-in the drawer goes back to the permission the manager has stored.
     */
    @Override
    public void onAuthCancelled(Account failedAccount, OperationCanceledException e) {
        mDrawerManager.setPermission(mPermissionManager.getPermission());
    }

    @Override
    public void onAuthError(Account failedAccount, Exception e) {
        // Only a VolleyError can carry a server response whose message is worth showing; any other
        // failure, or one with no response such as a timeout, gets the generic text.
        if (e instanceof VolleyError && ((VolleyError) e).networkResponse != null) {
            notice((VolleyError) e);
        } else {
            notice(R.string.could_not_authenticate_your_account);
        }

        // Whatever the failure, the drawer is reset to the permission the manager still holds.
        mDrawerManager.setPermission(mPermissionManager.getPermission());
    }

    @Override
    public void onAuthSuccess(Account account, Permission permission, String token) {
        // Uses the permission passed to the callback directly instead of re-reading it from the
        // manager.
        mDrawerManager.setPermission(permission);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle has to see configuration changes, such as rotation, to keep its
        // indicator in step.
        mDrawerManager.getDrawerToggle().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the toggle handled the tap by opening or closing the drawer, so the
        // item is not processed further.
        if (mDrawerManager.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * If successful, the listener's
     * {@link com.weldavik.android.communicator.PasscodeManager.OnPasscodeSubmit#onPasscodeSubmit(String)}
     * method is called and the passcode is added to the database.
     *
     * The passcode is broadcast locally (i.e. only to this app) so that the passcode list can
     * automatically update.
     */
    @Override
    public void submitPasscode(final String passcode,
            final OnPasscodeSubmit listener, final OnPasscodeError errorListener) {
        final String url = Constant.API_ENDPOINT_PASSCODE_SUBMIT;
        // The request body is {"passcode": <passcode>}, for example {"passcode":"ABC123"}.
        JSONObject jsonData = new JSONObject(ImmutableMap.of("passcode", passcode));
        // Used only after a 401. Once re-authentication succeeds, the same passcode and callbacks
        // are submitted again, which builds a new request with fresh auth headers.
        final Listener retry = new Listener() {
            @Override
            public void onAuthSuccess(Account account, Permission permission, String token) {
                submitPasscode(passcode, listener, errorListener);
            }
        };

        // Auth headers are read at build time, which is why the retry path rebuilds the whole
        // request instead of re-sending this one.
        JsonObjectRequest jor = new JsonObjectRequest(Request.Method.PUT, url, jsonData,
                mPermissionManager.getAuthHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On success the order is: toast, the caller's callback, then store and broadcast.
                notice(R.string.passcode_submitted_successfully);
                if (listener != null) {
                    listener.onPasscodeSubmit(passcode);
                }
                insertPasscode(passcode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No response at all (e.g. no connection) falls through to the generic message.
                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                // On a 401 the manager is asked to re-authenticate. If it accepts the retry, this
                // returns without calling errorListener, because the retry listener will resubmit.
                // If it declines, the server's reason is shown and the error callback still runs.
                if (statusCode == 401) {
                    if (mPermissionManager.retry(MainActivity.this, retry,
                            MainActivity.this, MainActivity.this)) {
                        return;
                    } else {
                        notice(error);
                    }
                } else if (statusCode == 403) {
                    notice(error);
                } else {
                    notice(R.string.could_not_submit_passcode);
                }

                // Reached on every failure except a 401 whose retry was accepted.
                if (errorListener != null) {
                    errorListener.onPasscodeError(passcode);
                }
            }
        });

        // The queue is created lazily and shared. The request runs asynchronously, and Volley
        // delivers its callbacks on the main thread.
        getRequestQueue().add(jor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false, defaults are written only if they have not been applied before, so settings
        // the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_passcodes_notifications, false);

        mPermissionManager = PermissionManager.from(this);

        // Login opens the Google account picker only when Play Services is usable. Logout drops
        // the drawer to UNAUTHENTICATED before unregistering with the manager.
        mDrawerManager = new DrawerManager(this) {
            @Override
            public void requestLogin() {
                if (checkPlayServices()) {
                    selectGoogleAccount();
                } else {
                    Log.i("LAR", "No valid Google Play Services APK found.");
                }
            }

            @Override
            public void requestLogout() {
                setPermission(Permission.UNAUTHENTICATED);
                mPermissionManager.unregister();
            }
        };

        // The stored permission is applied to the drawer before any network check, so the UI
        // reflects it from the start.
        Permission permission = mPermissionManager.getPermission();
        mDrawerManager.setPermission(permission);

        // Runs only on a fresh launch; when the activity is recreated from saved state, neither
        // the initial drawer item nor the GCM check is redone.
        if (savedInstanceState == null) {
            // MIN_VALUE marks the case where the launching intent has no menu_item extra.
            final int def = Integer.MIN_VALUE;
            int menuItem = getIntent().getIntExtra(
                    "com.weldavik.android.intent.extra.menu_item", def);

            // Falls back to the default item when the extra is absent or DrawerManager.request
            // returns false for it.
            if (menuItem == def || !mDrawerManager.request(menuItem)) {
                mDrawerManager.showDefault(permission);
            }

            // Force a GCM register if permission is high enough.
            if (Permission.AUTHENTICATED.compareTo(permission) <= 0) {

                // The enum order is UNAUTHENTICATED < AUTHENTICATED < UNTRUSTED < TRUSTED, so this
                // block runs for every level except UNAUTHENTICATED. By default this activity's
                // own onAuthSuccess receives the result.
                Listener listener = this;
                // True for AUTHENTICATED and UNTRUSTED. For these levels the listener is swapped
                // for one that announces a rise to TRUSTED.
                if (Permission.TRUSTED.compareTo(permission) > 0) {
                    // Tell user about the better trusted permission level!
                    listener = new PermissionManager.Listener() {
                        @Override
                        public void onAuthSuccess(Account account, Permission permission,
                                String token) {
                            // Toasts only if the new permission reached TRUSTED, then sets the
                            // drawer from the manager's stored permission.
                            if (Permission.TRUSTED.compareTo(permission) <= 0) {
                                notice(R.string.you_are_now_a_verified_member);
                            }
                            mDrawerManager.setPermission(mPermissionManager.getPermission());
                        }
                    };
                }

                // Errors here only resync the drawer and show no toast, unlike this activity's own
                // onAuthError.
                mPermissionManager.checkGCMRegistrationId(this, listener, new ErrorListener() {
                    @Override
                    public void onAuthError(Account failedAccount, Exception e) {
                        mDrawerManager.setPermission(mPermissionManager.getPermission());
                    }
                }, this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // In case we opened the database, remember to close it.
        if (mDatabase != null) {
            // Closed before super.onDestroy, so the handle opened by getDatabase is released with
            // the activity.
            mDatabase.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate's restore finishes, so the toggle indicator matches whether the
        // drawer is open.
        mDrawerManager.getDrawerToggle().syncState();
    }

    /**
     * Checks the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Stays false in both failure branches; only SUCCESS returns true.
        boolean supported = false;
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            supported = true;
        } else if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            // For a recoverable error, Play Services shows its own dialog to install or enable the
            // APK, and login does not proceed.
            GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.i("LAR", "This device is not supported.");
            // For an unrecoverable error, a non-cancelable dialog appears whose only button
            // finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.requirements_not_met)
                    .setMessage(R.string.google_play_services_not_found)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }

        return supported;
    }

    /**
     * Returns an opened database with write permissions. If a database hasn't been opened,
     * opens one.
     *
     * @return opened SQLiteDatabase
     */
    private SQLiteDatabase getDatabase() {
        if (mDatabase == null) {
            // Opened once and reused by every later insert.
            mDatabase = new SQLiteOpener(this).getWritableDatabase();
        }

        return mDatabase;
    }

    /**
     * Returns the API requests queue. Initializes one if it has not been
     * created yet.
     */
    private RequestQueue getRequestQueue() {
        // Static and built from the application context, so all instances share one queue without
        // holding a reference to an activity.
        if (sQueue == null) {
            // Instantiate the RequestQueue.
            sQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return sQueue;
    }

    private void insertPasscode(String passcode) {
        // Capacity 2 covers the two columns. Age is the receipt time in milliseconds, which the
        // passcode loader sorts on, newest first.
        ContentValues values = new ContentValues(2);
        values.put("passcode", passcode);
        values.put("age", System.currentTimeMillis());
        try {
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped instead of
            // raising an error. Other SQL errors are logged, and the broadcast is sent either way.
            getDatabase().insertWithOnConflict("passcodes", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException sqlException) {
            Log.e("SQLiteDatabase", "Error inserting " + values, sqlException);
        }

        // Broadcast to the passcode feed if one exists.
        Intent intent = new Intent("lar.passcode.update");
        // The passcode goes in EXTRA_TEXT, and the echo flag is always sent as false from here.
        intent.putExtra(Intent.EXTRA_TEXT, passcode);
        intent.putExtra("com.weldavik.android.intent.extra.passcode_echo", false);

        if (sLocalBroadcastManager == null) {
            sLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        // Synchronous: local receivers registered in this process run before this method returns.
        sLocalBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * Shows a short toast from a string resource; the String overload below does the same for
     * literal text.
     */
    private void notice(int stringResId) {
        Toast.makeText(this, stringResId, Toast.LENGTH_SHORT).show();
    }

    private void notice(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects a non-null networkResponse. onAuthError checks for it, and submitPasscode calls this
     * only for a 401 or 403 status, which only a response can supply.
     */
    private void notice(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        String data;

        try {
            // The body is decoded with the charset from the Content-Type header; if there is none,
            // Volley's parser uses its default.
            data = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject json = new JSONObject(data);
            // Expects a body such as {"error":{"message":"Quota reached"}}, which leaves "Quota
            // reached" in data.
            data = json.getJSONObject("error").getString("message");

            // A 401 wraps the reason in the permission-denied format, a 403 shows it bare, and any
            // other status uses the server-error format.
            if (response.statusCode == 401) {
                notice(String.format(getString(R.string.permission_denied_with_reason), data));
            } else if(response.statusCode == 403){
                notice(data);
            } else {
                notice(String.format(getString(R.string.server_error_with_reason), data));
            }
        } catch (JSONException|UnsupportedEncodingException e) {
            // If the body cannot be parsed or the charset is unknown, a 401 gets the plain
            // permission-denied text and every other status gets the server-error text.
            if (response.statusCode == 401) {
                notice(R.string.permission_denied);
            } else {
                notice(R.string.server_error);
            }
        }
    }

    private void selectGoogleAccount() {
        // Unlike the GCM check, a successful sign-in here also moves the drawer to the default
        // item for the new permission.
        final Listener listener = new Listener() {
            @Override
            public void onAuthSuccess(Account account, Permission permission, String token) {
                mDrawerManager.setPermission(permission);
                mDrawerManager.showDefault(permission);
            }
        };

        if (sAccountManager == null) {
            sAccountManager = AccountManager.get(getApplicationContext());
        }
        // Only Google accounts are offered. If there are none, the dialog shows just the Cancel
        // button.
        final Account[] accounts = sAccountManager.getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // -1 leaves no row preselected. Tapping row which signs in accounts[which], since names
        // and accounts share the same indices.
        builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPermissionManager.signIn(accounts[which], MainActivity.this, listener,
                        MainActivity.this, MainActivity.this);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        }).create().show();
    }
}
