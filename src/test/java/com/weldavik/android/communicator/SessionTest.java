/*
 * Drives sign-in through the drawer's Login item and the account chooser. It then checks the sync
 * that registers the device, the start-up check that promotes or retries, and Logout. Assertions
 * read the drawer menu, the stored preferences and the server's registration table. Tests wait for
 * a menu entry to appear, because permission changes come after network replies. offline stops the
 * server for a test's steps and restarts it on the same port, so the api host the app read at
 * start-up still reaches it.
 */
package com.weldavik.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Sign in, the start-up registration check and sign out, against the web service stand-in. */
public class SessionTest extends AppHarness {
    /**
     * A device account whose token the server does not know unless a test adds it, and which is
     * never in the member list.
     */
    private static final String GUEST = "guest@example.com";
    private static final String GUEST_TOKEN = "guest-token";

    /** Login, then the account picked in the chooser. */
    private MainActivity signIn(String account) {
        // The account is picked by name from the chooser's items. The method returns before any
        // network reply, so callers await the outcome.
        MainActivity activity = start();
        choose(activity, DrawerManager.LOGIN);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(account));
        return activity;
    }

    @Test
    public void memberSignsIn() throws Exception {
        // Two accounts on the device make the chooser list both, so picking by name matters.
        installPlayServices();
        deviceAccount(GUEST, GUEST_TOKEN);
        deviceAccount(MEMBER, MEMBER_TOKEN);

        MainActivity activity = signIn(MEMBER);
        await(() -> menu(activity).contains("Passcodes"));

        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Passcodes", "Settings", "Logout"),
                menu(activity));
        // Whatever id the app obtained should be registered on the server for the member, with
        // version 1.
        String id = preferences.getString(Constant.PREF_GCM_REG_ID, null);
        assertEquals(MEMBER, server.registrations.get(id).getString("account"));
        assertEquals(1, server.registrations.get(id).getInt("version"));
        assertTrue(page(activity) instanceof RecentPasscodesFragment);
        assertEquals("TRUSTED", preferences.getString(Constant.PREF_PERMISSION, null));
    }

    @Test
    public void nonMemberSeesTheServersMessage() throws Exception {
        installPlayServices();
        deviceAccount(GUEST, GUEST_TOKEN);
        // The server knows the guest's token but does not list the guest as a member.
        // Authentication succeeds and membership is refused.
        server.accounts.put(GUEST_TOKEN, GUEST);

        MainActivity activity = signIn(GUEST);
        await(() -> menu(activity).contains("Logout"));

        assertEquals(GUEST + " is not a verified member", ShadowToast.getTextOfLatestToast());
        // UNTRUSTED leaves Passcodes and Settings out of the menu, and nothing is registered on
        // the server.
        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Logout"), menu(activity));
        assertEquals("UNTRUSTED", preferences.getString(Constant.PREF_PERMISSION, null));
        assertTrue(server.registrations.isEmpty());
    }

    @Test
    public void refusedTokenIsReplacedAndTheSyncRetried() throws Exception {
        installPlayServices();
        Account account = deviceAccount(MEMBER, "expired-token");

        MainActivity activity = signIn(MEMBER);
        // The device's authenticator has a fresh token by the time the server refuses the old one.
        accountManager.setAuthToken(account, Constant.GOOGLE_ACCOUNT_TOKEN_TYPE, MEMBER_TOKEN);
        // Success, plus MEMBER_TOKEN being stored, shows the refused token was replaced by the
        // device's new one before the retry.
        await(() -> menu(activity).contains("Passcodes"));

        assertEquals(MEMBER_TOKEN, preferences.getString(Constant.PREF_GOOGLE_ACCOUNT_TOKEN, null));
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void missingPlayServicesOrCancelChangesNothing() {
        // Play services is absent at first, so Login is expected to show only the error dialog.
        deviceAccount(MEMBER, MEMBER_TOKEN);
        MainActivity activity = start();

        choose(activity, DrawerManager.LOGIN);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play services is missing.", shadowOf(error).getMessage());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        error.dismiss();
        installPlayServices();
        choose(activity, DrawerManager.LOGIN);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(MEMBER), Arrays.asList(shadowOf(chooser).getItems()));
        // Cancelling the chooser is expected to leave both the menu and the preferences signed
        // out.
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Login"), menu(activity));
        assertNull(preferences.getString(Constant.PREF_GOOGLE_ACCOUNT, null));
    }

    @Test
    public void startPromotesAVerifiedMember() throws Exception {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        // AUTHENTICATED is stored while the server lists the member. The start-up check is
        // expected to promote the user and register reg-1.
        signedIn(Permission.AUTHENTICATED, "reg-1", 1);

        MainActivity activity = start();
        await(() -> menu(activity).contains("Passcodes"));

        assertEquals("You are now a verified member.", ShadowToast.getTextOfLatestToast());
        assertEquals(MEMBER, server.registrations.get("reg-1").getString("account"));
    }

    /** Runs the steps with the web service down, then brings it back as setUpApp leaves it. */
    private void offline(Callable<?> steps) throws Exception {
        // The port is reused because the app reads lar.api_host only once. seedServer puts back
        // the member that setUpApp gave the old server.
        int port = server.port();
        server.stop();
        try {
            steps.call();
        } finally {
            // finally runs even when an assertion in the steps fails, so later tests still find a
            // server.
            server = new WebService(port);
            seedServer();
        }
    }

    @Test
    public void signInWithoutAConnectionShowsTheGenericError() throws Exception {
        installPlayServices();
        deviceAccount(MEMBER, MEMBER_TOKEN);

        offline(() -> {
            MainActivity activity = signIn(MEMBER);
            // The failed sync should raise the failure counter to 1 and show the generic
            // authentication error.
            await(() -> preferences.getInt(Constant.PREF_GCM_FAILED_SYNC_ATTEMPTS, 0) == 1);
            assertEquals("Could not authenticate your account.", ShadowToast.getTextOfLatestToast());
            return activity;
        });
    }

    @Test
    public void failedSyncIsCountedAndRetriedAtTheNextStart() throws Exception {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.AUTHENTICATED, "reg-1", 1);
        offline(() -> {
            start();
            await(() -> preferences.getInt(Constant.PREF_GCM_FAILED_SYNC_ATTEMPTS, 0) == 1);
            return null;
        });
        // A failed start leaves the stored permission untouched. The next start, with the server
        // back, should succeed, reset the counter to 0 and register reg-1.
        assertEquals("AUTHENTICATED", preferences.getString(Constant.PREF_PERMISSION, null));

        MainActivity activity = start();
        await(() -> menu(activity).contains("Passcodes"));
        assertEquals(0, preferences.getInt(Constant.PREF_GCM_FAILED_SYNC_ATTEMPTS, -1));
        assertTrue(server.registrations.containsKey("reg-1"));
    }

    @Test
    public void idOfAnotherVersionIsRenewed() throws Exception {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        // Version 0 differs from the app's version 1, so the stored id is expected to be replaced
        // and the stored version updated.
        signedIn(Permission.TRUSTED, "reg-old", 0);

        start();
        await(() -> server.registrations.size() == 1);

        String id = preferences.getString(Constant.PREF_GCM_REG_ID, null);
        assertNotEquals("reg-old", id);
        assertTrue(server.registrations.containsKey(id));
        assertEquals(1, preferences.getInt(Constant.PREF_GCM_APP_VERSION, 0));
    }

    @Test
    public void logoutSignsOutHereAndOnTheServer() throws Exception {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.TRUSTED, "reg-1", 1);
        // The server holds reg-1, so logout has a registration to remove.
        server.registrations.put("reg-1", new JSONObject().put("account", MEMBER));
        MainActivity activity = start();

        // The menu and page change at once, but removal from the server is awaited separately.
        choose(activity, DrawerManager.LOGOUT);
        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Login"), menu(activity));
        assertTrue(page(activity) instanceof WebViewFragment);
        await(server.registrations::isEmpty);

        assertNull(preferences.getString(Constant.PREF_GOOGLE_ACCOUNT, null));
        assertNull(preferences.getString(Constant.PREF_GOOGLE_ACCOUNT_TOKEN, null));
        assertNull(preferences.getString(Constant.PREF_PERMISSION, null));
        // The token moves to the old-token key, which the push tests use later to unregister a
        // device that has no current token.
        assertEquals(MEMBER_TOKEN, preferences.getString(Constant.PREF_OLD_GOOGLE_ACCOUNT_TOKEN, null));
        // A fresh start keeps the signed-out menu.
        assertFalse(menu(start()).contains("Logout"));
    }
}
