/*
 * Sends GCM-style broadcasts straight to the app and checks how GCMBroadcastReceiver handles them.
 * Fresh passcodes should be stored and notified as the settings dictate, and an open list should
 * get a new row and a toast. Empty or unrelated pushes should be ignored, and a device with no
 * account token should be unregistered. The notification's content and action intents are then
 * replayed to check MainActivity's menu item extra and ClipboardAndLaunchActivity. push idles the
 * looper after each broadcast, so the receiver's work is done before the assertions run.
 */
package com.weldavik.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Pushes as the GCM service delivers them to GCMBroadcastReceiver, and the notification's intents. */
public class PushTest extends AppHarness {
    /**
     * Builds the extras as GCM delivers them, every value a string. A collapse_key of passcode
     * selects passcode handling, and age is epoch milliseconds written in decimal.
     */
    private static Bundle passcode(String passcode, long age) {
        Bundle extras = new Bundle();
        extras.putString("collapse_key", "passcode");
        extras.putString("passcode", passcode);
        extras.putString("age", Long.toString(age));
        return extras;
    }

    private void push(Bundle extras) {
        // Sent with the action GCM uses for a received message, so the app's receiver handles it
        // as a real push.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        idle();
    }

    private String storedPasscodes() {
        SQLiteDatabase db = new SQLiteOpener(app).getReadableDatabase();
        try {
            // group_concat joins the stored codes with commas, for example QUIET,SILENT. ifnull
            // turns the NULL of an empty table into an empty string, so tests can compare with "".
            return DatabaseUtils.stringForQuery(db,
                    "SELECT ifnull(group_concat(passcode), '') FROM passcodes ORDER BY age", null);
        } finally {
            db.close();
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushIsStoredNotifiedAndListed() throws Exception {
        signedIn(Permission.TRUSTED, "reg-1", 1);
        long now = System.currentTimeMillis();
        // The passcode three days old is expected to be dropped, so PUSHED is the only row stored.
        push(passcode("EXPIRED", now - TimeUnit.DAYS.toMillis(3)));
        push(passcode("PUSHED", now));

        assertEquals("PUSHED", storedPasscodes());
        Notification notification = notifications().getNotification(Constant.NOTIFICATION_PASSCODE);
        assertEquals("Passcode: PUSHED", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Start Ingress", notification.actions[0].title.toString());
        // With default settings the notification is expected to vibrate and carry no custom sound.
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertNull(notification.sound);
        // Tapping the notification should open MainActivity at the Passcodes item, passed through
        // Constant.EXTRA_MENU_ITEM.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(R.string.passcodes, content.getIntExtra(Constant.EXTRA_MENU_ITEM, 0));

        // Once the account is on the device, the activity starts signed in and lists the stored
        // code. A push that arrives while the list is showing should add a row and announce it.
        deviceAccount(MEMBER, MEMBER_TOKEN);
        ListView list = (ListView) start().findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        push(passcode("LIVE", now));
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("New passcode received: LIVE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsDecideNotificationVibrationAndSound() {
        signedIn(Permission.TRUSTED, "reg-1", 1);
        // The settings screen is built so its checkboxes can be toggled the way a user would. The
        // sound is written straight to preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String sound = "content://settings/system/notification_sound";

        ((CheckBoxPreference) settings.findPreference(Constant.PREF_PASSCODE_VIBRATE)).setChecked(false);
        preferences.edit().putString(Constant.PREF_PASSCODE_SOUND, sound).commit();
        push(passcode("QUIET", System.currentTimeMillis()));
        Notification notification = notifications().getNotification(Constant.NOTIFICATION_PASSCODE);
        // With vibrate unchecked, DEFAULT_VIBRATE is cleared, and the chosen sound uri is used
        // unchanged.
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Uri.parse(sound), notification.sound);

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ((CheckBoxPreference) settings.findPreference(Constant.PREF_PASSCODE_NOTIFY)).setChecked(false);
        // The earlier notification was cancelled first, so a size of 0 proves the SILENT push
        // posted nothing. Turning notifications off still stores the code, as the last check
        // shows.
        push(passcode("SILENT", System.currentTimeMillis()));
        assertEquals(0, notifications().size());
        assertEquals("QUIET,SILENT", storedPasscodes());
    }

    @Test
    public void emptyPushOrAnotherCollapseKeyIsIgnored() {
        signedIn(Permission.TRUSTED, "reg-1", 1);

        // An empty bundle and a collapse key other than passcode must both leave the table empty
        // and post nothing.
        push(new Bundle());
        Bundle other = passcode("OTHER", System.currentTimeMillis());
        other.putString("collapse_key", "news");
        push(other);

        assertEquals("", storedPasscodes());
        assertEquals(0, notifications().size());
    }

    @Test
    public void tokenlessDeviceUnregisters() throws Exception {
        // With no account token stored at all, the push is dropped and the stored registration id
        // is cleared.
        preferences.edit().putString(Constant.PREF_GCM_REG_ID, "reg-1").commit();
        push(passcode("DROPPED", System.currentTimeMillis()));
        assertNull(preferences.getString(Constant.PREF_GCM_REG_ID, null));

        // The second case leaves an old token behind and has the server know reg-2. The app is
        // expected to unregister reg-2 on the server with that token, then forget the token.
        server.registrations.put("reg-2", new JSONObject().put("account", MEMBER));
        preferences.edit().putString(Constant.PREF_GCM_REG_ID, "reg-2")
                .putString(Constant.PREF_OLD_GOOGLE_ACCOUNT_TOKEN, MEMBER_TOKEN).commit();
        push(passcode("DROPPED", System.currentTimeMillis()));
        // The old token's removal marks the unregistration as finished; only after that are the
        // server table and the stored id checked.
        await(() -> preferences.getString(Constant.PREF_OLD_GOOGLE_ACCOUNT_TOKEN, null) == null);

        assertTrue(server.registrations.isEmpty());
        assertNull(preferences.getString(Constant.PREF_GCM_REG_ID, null));
        assertEquals("", storedPasscodes());
    }

    @Test
    public void notificationActionCopiesAndStartsTheGame() {
        signedIn(Permission.TRUSTED, "reg-1", 1);
        push(passcode("ACTION", System.currentTimeMillis()));
        // The action's pending intent is replayed into ClipboardAndLaunchActivity, just as tapping
        // the action would start it.
        Intent action = shadowOf(notifications().getNotification(Constant.NOTIFICATION_PASSCODE)
                .actions[0].actionIntent).getSavedIntent();

        ClipboardAndLaunchActivity activity =
                Robolectric.buildActivity(ClipboardAndLaunchActivity.class, action).create().get();

        // Creating the activity is expected to finish it, cancel the notification, copy the code
        // and launch the game, all within onCreate.
        assertTrue(activity.isFinishing());
        assertEquals(0, notifications().size());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ACTION", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(new ComponentName(Constant.INGRESS_PACKAGE, Constant.INGRESS_ACTIVITY),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // Started with no extras, the activity should finish without launching anything.
        ClipboardAndLaunchActivity bare =
                Robolectric.buildActivity(ClipboardAndLaunchActivity.class).create().get();
        assertTrue(bare.isFinishing());
        assertNull(shadowOf(bare).getNextStartedActivity());
    }
}
