/*
 * Holds the keys, URLs, ids and endpoint addresses shared between classes, so that each writer and
 * reader of a preference, poster and canceller of a notification, and sender and listener of a
 * broadcast agree on one value. The API endpoints are concatenated from API_HOST once, when the
 * class is first loaded, so the system property must be set before then to take effect.
 */
package com.weldavik.android.communicator;

/**
 * Constants place.
 */
public class Constant
{
    public static final String TAG = "LAR";

    public static final String COMMUNITY_URL =
            "https://plus.google.com/communities/000000000000000000000";

    public static final String INGRESS_PACKAGE = "com.nianticproject.ingress";

    public static final String INGRESS_YOUTUBE_CHANNEL_URL =
            "http://www.youtube.com/user/ingress";

    public static final String WEBSITE_URL =
            "http://website.example/";

    /**
     * Action of the in-process broadcast that GCMBroadcastReceiver sends after storing a new
     * passcode, with the passcode in EXTRA_TEXT.
     */
    public static final String BROADCAST_PASSCODE_CHANGE =
            "lar.passcode.update";

    public static final String PREF_PERMISSION =
            "lar.permission";

    public static final String PREF_PASSCODE_SOUND =
            "lar.passcode_sound";

    public static final String PREF_PASSCODE_VIBRATE =
            "lar.passcode_vibrate";

    public static final String PREF_PASSCODE_NOTIFY =
            "lar.passcode_notify";

    /**
     * Intent extra holding a drawer item's string resource id, for example R.string.passcodes, set
     * on the passcode notification's content intent.
     */
    public static final String EXTRA_MENU_ITEM =
            "com.weldavik.android.intent.extra.menu_item";

    public static final String EXTRA_PASSCODE_ECHO =
            "com.weldavik.android.intent.extra.passcode_echo";

    /**
     * The notification is posted and cancelled under this one id, so a newer passcode notification
     * replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_PASSCODE = 0;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String PREF_GCM_REG_ID = "gcm.reg_id";

    public static final String PREF_GCM_APP_VERSION = "gcm.app_version";

    public static final String PREF_GCM_FAILED_SYNC_ATTEMPTS =
            "gcm.failed_sync_attempts";

    public static final String PREF_GOOGLE_ACCOUNT =
            "google.account";

    public static final String GOOGLE_ACCOUNT_TOKEN_TYPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.email";

    public static final String PREF_GOOGLE_ACCOUNT_TOKEN =
            "google.account_token";

    /**
     * When this is set and PREF_GOOGLE_ACCOUNT_TOKEN is not, each incoming push message triggers a
     * server-side delete of the registration. A successful delete removes this key.
     */
    public static final String PREF_OLD_GOOGLE_ACCOUNT_TOKEN =
            "google.old_account_token";

    /** Web service host; the system property lar.api_host points it elsewhere. */
    public static final String API_HOST =
            System.getProperty( "lar.api_host", "https://backend.example" );

    /**
     * Fully qualified activity class inside INGRESS_PACKAGE, paired with it to build the explicit
     * component that IngressManager starts.
     */
    public static final String INGRESS_ACTIVITY =
            INGRESS_PACKAGE + ".NemesisActivity";

    /** GCM registration web service endpoint. */
    public static final String API_ENDPOINT_GCM_REGISTRATION =
            API_HOST + "/_ah/api/lar/v1/registration";

    /** Passcode submission web service endpoint. */
    public static final String API_ENDPOINT_PASSCODE_SUBMIT =
            API_HOST + "/_ah/api/lar/v1/passcodes";
}
