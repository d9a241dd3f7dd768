/*
 * Keeps a Google account, an OAuth token and a permission level in memory and in the default
 * shared preferences, and registers this device's GCM registration id with the server. signIn gets
 * a token from AccountManager, then checkGCMRegistrationId either obtains a new id or reuses the
 * stored one, and syncGCMRegistrationId sends it with a Volley PUT that carries a bearer header.
 * The reply sets the permission: success gives TRUSTED, 403 gives UNTRUSTED, and 401 goes through
 * retry. Any other failure raises a persisted attempt counter, which makes the next check sync
 * again. One process-wide instance comes from from(), and the flags that limit token retries last
 * until reset.
 */
package com.weldavik.android.communicator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/** Handles authenticating the user and registering the device with the server. */
public class PermissionManager {
    private static final String JSON_ID = "id";
    private static final String JSON_VERSION = "version";
    /**
     * Preference keys; reset clears the account, token, permission and failed-attempt entries,
     * while the registration id and its version survive it.
     */
    private static final String PREFERENCE_ACCOUNT = "google.account";
    private static final String PREFERENCE_ACCOUNT_TOKEN = "google.account_token";
    private static final String PREFERENCE_FAILED_SYNC_ATTEMPTS = "gcm.failed_sync_attempts";
    /**
     * Only written here, by reset, which stores the token that was current before clearing.
     */
    private static final String PREFERENCE_OLD_ACCOUNT_TOKEN = "google.old_account_token";
    private static final String PREFERENCE_PERMISSION = "lar.permission";
    private static final String PREFERENCE_REG_ID = "gcm.reg_id";
    private static final String PREFERENCE_REG_VERSION = "gcm.app_version";
    private static final String URL = Constant.API_ENDPOINT_GCM_REGISTRATION;
    private static PermissionManager sInstance;

    /**
     * Lazily builds the single instance; only the first caller's context is used, and later calls
     * ignore their argument.
     */
    public static PermissionManager from(Context context) {
        if (sInstance == null) {
            synchronized (PermissionManager.class) {
                if (sInstance == null) {
                    sInstance = new PermissionManager(context);
                }
            }
        }

        return sInstance;
    }

    private final AccountManager mAccountManager;
    private final Context mAppContext;
    /**
     * Filled by getAccount or a successful token request, and nulled by reset.
     */
    private Account mAccount;
    private Map<String, String> mAuthHeaders;
    private final SharedPreferences mPreferences;
    private Permission mPermission;
    private RequestQueue mQueue;
    /**
     * Package version code; a stored registration id is reused only while its saved version equals
     * this.
     */
    private final int mVersion;
    /**
     * Set by every getAuthToken call; retry reads it to decide whether a fresh token has been
     * asked for yet.
     */
    private boolean mRequestedToken = false;
    /**
     * Set by invalidateAuthToken and cleared on a successful sync or reset, so retry invalidates
     * at most once in between.
     */
    private boolean mRevokedToken = false;
    private String mToken;
    /**
     * Set on every sync attempt, so later checks in this process skip resyncing an UNTRUSTED or
     * AUTHENTICATED device.
     */
    private boolean mTriedSyncRegId = false;

    private PermissionManager(Context context) {
        mAccountManager = AccountManager.get(context);
        mAppContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A failed version lookup aborts construction, because mVersion is final and every
        // registration check depends on it.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersion = packageInfo.versionCode;
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        // Warms the caches from preferences; mAccount stays null if the stored account name is no
        // longer on the device.
        getAccount();
        getCachedAuthToken();
        getPermission();
    }

    /**
     * When no id is stored or the app version changed, a new id is fetched, saved with the current
     * version and then synced. Otherwise it syncs only after earlier failed attempts, or on the
     * first check this process makes while UNTRUSTED or AUTHENTICATED. In every other case it
     * reports the cached account, permission and token as success without contacting the server.
     */
    public void checkGCMRegistrationId(final Activity activity, final Listener successListener, final ErrorListener errorListener, final CancelledListener cancelledListener) {
        int attempts = mPreferences.getInt(PREFERENCE_FAILED_SYNC_ATTEMPTS, 0);
        final String id = mPreferences.getString(PREFERENCE_REG_ID, null);
        int version = mPreferences.getInt(PREFERENCE_REG_VERSION, Integer.MIN_VALUE);

        // Example: the id was saved under version 3 and the app is now version 4, so a new id is
        // requested.
        if (id == null || version != mVersion) {
            if (id != null) {
                Log.d("LAR", "Renewing expired registration id");
            }
            new GCMRegisterTask(mAppContext) {
                @Override
                protected void onPostExecute(String id) {
                    mPreferences.edit().putString(PREFERENCE_REG_ID, id)
                                       .putInt(PREFERENCE_REG_VERSION, mVersion)
                                       .apply();
                    syncGCMRegistrationId(id, activity, successListener, errorListener, cancelledListener);
                }
            }.execute(null, null, null);
        } else {
            // A positive counter means an earlier sync failed with an error other than 401 or 403.
            if (attempts > 0) {
                Log.d("LAR", "Attempt " + (attempts + 1) + " to sync registration id");
                syncGCMRegistrationId(id, activity, successListener, errorListener, cancelledListener);
            } else if (!mTriedSyncRegId && (Permission.UNTRUSTED == mPermission || Permission.AUTHENTICATED == mPermission)) {
                syncGCMRegistrationId(id, activity, successListener, errorListener, cancelledListener);
            } else if (successListener != null) {
                successListener.onAuthSuccess(mAccount, mPermission, mToken);
            }
        }
    }

    /**
     * Returns the cached account or resolves the stored name against the device's Google accounts,
     * caching a match; it returns null when no name is stored or none matches.
     */
    public Account getAccount() {
        if (mAccount != null) {
            return mAccount;
        }

        String name = mPreferences.getString(PREFERENCE_ACCOUNT, null);

        if (name == null) {
            return null;
        }

        for (Account account : mAccountManager.getAccountsByType("com.google")) {
            if (account.name.equals(name)) {
                return mAccount = account;
            }
        }

        return null;
    }

    /**
     * Loads the token from preferences if none is in memory; the map is empty when there is no
     * token.
     */
    public Map<String, String> getAuthHeaders() {
        if (mToken == null) {
            getCachedAuthToken();
        }

        return mAuthHeaders;
    }

    /**
     * The callback runs once AccountManager finishes, on the main thread since no handler is
     * given. On success it records AUTHENTICATED and persists the account, token and permission
     * together. On cancellation or error it sets UNAUTHENTICATED only in memory, so the stored
     * permission is left as it was.
     */
    public void getAuthToken(final Account account, Activity activity, final Listener successListener, final ErrorListener errorListener, final CancelledListener cancelledListener) {
        mRequestedToken = true;
        mAccountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email", null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bundle = future.getResult();
                    mPermission = Permission.AUTHENTICATED;
                    mAccount = account;
                    setToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    mPreferences.edit().putString(PREFERENCE_ACCOUNT, account.name)
                                       .putString(PREFERENCE_ACCOUNT_TOKEN, mToken)
                                       .putString(PREFERENCE_PERMISSION, mPermission.toString())
                                       .apply();
                    if (successListener != null) {
                        successListener.onAuthSuccess(account, mPermission, mToken);
                    }
                } catch (OperationCanceledException e) {
                    mPermission = Permission.UNAUTHENTICATED;
                    if (cancelledListener != null) {
                        cancelledListener.onAuthCancelled(account, e);
                    }
                } catch (AuthenticatorException | IOException e) {
                    mPermission = Permission.UNAUTHENTICATED;
                    if (errorListener != null) {
                        errorListener.onAuthError(account, e);
                    }
                    Log.w("LAR", "Error authenticating: " + e.getMessage());
                }
            }
        }, null);
    }

    /**
     * Only reads preferences when no token is held, so an in-memory null token is reloaded on each
     * call.
     */
    public String getCachedAuthToken() {
        if (mToken == null) {
            setToken(mPreferences.getString(PREFERENCE_ACCOUNT_TOKEN, null));
        }
        return mToken;
    }

    /**
     * A missing preference makes valueOf throw on null and an unknown name makes it throw
     * IllegalArgumentException; both fall back to UNAUTHENTICATED.
     */
    public Permission getPermission() {
        if (mPermission != null) {
            return mPermission;
        }

        String string = mPreferences.getString(PREFERENCE_PERMISSION, null);

        try {
            mPermission = Permission.valueOf(string);
        } catch (NullPointerException | IllegalArgumentException e) {
            mPermission = Permission.UNAUTHENTICATED;
        }

        return mPermission;
    }

    /**
     * Marks the token revoked so retry will not invalidate again before the next successful sync.
     */
    public void invalidateAuthToken(String token) {
        mRevokedToken = true;
        mAccountManager.invalidateAuthToken("com.google", token);
    }

    /**
     * The registration id and its version stay stored, so a later sign-in can reuse the same id.
     */
    public void reset() {
        mPreferences.edit().putString(PREFERENCE_OLD_ACCOUNT_TOKEN, mToken)
                           .remove(PREFERENCE_FAILED_SYNC_ATTEMPTS)
                           .remove(PREFERENCE_ACCOUNT)
                           .remove(PREFERENCE_ACCOUNT_TOKEN)
                           .remove(PREFERENCE_PERMISSION)
                           .apply();
        mAccount = null;
        mPermission = Permission.UNAUTHENTICATED;
        mRequestedToken = false;
        mRevokedToken = false;
        mTriedSyncRegId = false;
        setToken(null);
    }

    /**
     * Tries to refresh an expired or revoked auth token, by either invalidating
     * it so a new one is generated, or getting a new one if one has not been
     * requested yet.
     */
    public boolean retry(Activity activity, Listener successListener, ErrorListener errorListener, CancelledListener cancelledListener) {
        // Example of successive 401s after a token loaded from preferences: the first requests a
        // token, the second invalidates it and requests again, and the third returns false.
        if (!mRequestedToken) {
            getAuthToken(mAccount, activity, successListener, errorListener, cancelledListener);
        } else if (!mRevokedToken) {
            invalidateAuthToken(mToken);
            getAuthToken(mAccount, activity, successListener, errorListener, cancelledListener);
        } else {
            return false;
        }

        return true;
    }

    /**
     * The caller's success listener fires only after the registration check, not when the token
     * arrives.
     */
    public void signIn(final Account account, final Activity activity, final Listener successListener, final ErrorListener errorListener, final CancelledListener cancelledListener) {
        getAuthToken(account, activity, new Listener() {
            @Override
            public void onAuthSuccess(Account account, Permission permission, String token) {
                checkGCMRegistrationId(activity, successListener, errorListener, cancelledListener);
            }
        }, errorListener, cancelledListener);
    }

    /**
     * The DELETE is only queued before reset runs. Its auth headers are read before reset clears
     * the token, so the request still carries the current token.
     */
    public void unregister() {
        final String registrationId = mPreferences.getString(PREFERENCE_REG_ID, null);

        if (registrationId != null) {
            // Errors are ignored; the registration id then stays stored.
            getRequestQueue().add(new JsonObjectRequest(Request.Method.DELETE, URL + "/" + registrationId, null, getAuthHeaders(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mPreferences.edit().remove(PREFERENCE_REG_ID).apply();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }));
        }

        reset();
    }

    /**
     * Created lazily on the application context and reused by every request this object sends.
     */
    private RequestQueue getRequestQueue() {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(mAppContext);
        }

        return mQueue;
    }

    /**
     * Keeps the headers in step with the token; for example the token "abc" yields Authorization:
     * Bearer abc.
     */
    private void setToken(String token) {
        mToken = token;
        if (token == null) {
            mAuthHeaders = ImmutableMap.of();
        } else {
            mAuthHeaders = ImmutableMap.of("Authorization", "Bearer " + mToken);
        }
    }

    private void syncGCMRegistrationId(final String id, final Activity activity, final Listener successListener, final ErrorListener errorListener, final CancelledListener cancelledListener) {
        // Request body is {"id": id, "version": mVersion}.
        JSONObject data = new JSONObject(ImmutableMap.of(JSON_ID, id, JSON_VERSION, mVersion));
        // After retry obtains a new token, this listener resends the same id with the caller's
        // original listeners.
        final Listener retry = new Listener() {
            @Override
            public void onAuthSuccess(Account account, Permission permission, String token) {
                syncGCMRegistrationId(id, activity, successListener, errorListener, cancelledListener);
            }
        };

        mTriedSyncRegId = true;

        getRequestQueue().add(new JsonObjectRequest(Request.Method.PUT, URL, data, getAuthHeaders(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The permission write and counter reset are committed under the preferences lock,
                // the same lock the failure branch holds while incrementing the counter.
                mPermission = Permission.TRUSTED;
                synchronized (mPreferences) {
                    mPreferences.edit().putString(PREFERENCE_PERMISSION, mPermission.toString())
                                       .putInt(PREFERENCE_FAILED_SYNC_ATTEMPTS, 0)
                                       .commit();
                }
                mRevokedToken = false;
                if (successListener != null) {
                    successListener.onAuthSuccess(mAccount, mPermission, mToken);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When retry starts a token request, errorListener is not called now; the outcome
                // arrives through the retry listener instead.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    if (retry(activity, retry, errorListener, cancelledListener)) {
                        return;
                    } else {
                        // Retries are exhausted, so the token and the authenticated state are
                        // dropped in memory and in preferences.
                        setToken(null);
                        mPermission = Permission.UNAUTHENTICATED;
                        mPreferences.edit()
                                    .putString(PREFERENCE_PERMISSION, mPermission.toString())
                                    .remove(PREFERENCE_ACCOUNT_TOKEN)
                                    .apply();
                    }
                } else if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    // A 403 marks the device untrusted and leaves the attempt counter unchanged.
                    mPermission = Permission.UNTRUSTED;
                    mPreferences.edit()
                                .putString(PREFERENCE_PERMISSION, mPermission.toString())
                                .apply();
                } else {
                    synchronized (mPreferences) {
                        // Read and write happen under one lock, so two concurrent failures each
                        // add one.
                        int attempts = mPreferences.getInt(PREFERENCE_FAILED_SYNC_ATTEMPTS, 0);
                        mPreferences.edit().putInt(PREFERENCE_FAILED_SYNC_ATTEMPTS, attempts + 1)
                                           .commit();
                    }
                }
                // Every path that does not hand off to retry reports the VolleyError here.
                if (errorListener != null) {
                    errorListener.onAuthError(mAccount, error);
                }
            }
        }));
    }

    public interface ErrorListener {
        public void onAuthError(Account account, Exception e);
    }

    public interface CancelledListener {
        public void onAuthCancelled(Account account, OperationCanceledException e);
    }

    public interface Listener {
        public void onAuthSuccess(Account account, Permission permission, String token);
    }
}
