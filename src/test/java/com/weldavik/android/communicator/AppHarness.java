/*
 * Base for the app's Robolectric tests. Before each test it creates a local WebService once per
 * sandbox and points lar.api_host at it. It then empties the service's account, member,
 * registration and passcode tables, seeds one verified member, and drops the app's static
 * singletons. Subclasses then set up device state (Play services, accounts, a stored sign-in),
 * launch MainActivity, and drive the drawer. They use idle or await so the main looper runs the
 * work that network replies post to it.
 */
package com.weldavik.android.communicator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebService;

/**
 * Runs the app under Robolectric against the web service stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static final String MEMBER = "member@example.com";
    /**
     * seedServer maps this token to MEMBER, so a request that sends it authenticates as the
     * member.
     */
    protected static final String MEMBER_TOKEN = "member-token";

    /** One per sandbox: Constant reads lar.api_host once, when it is first loaded. */
    protected static WebService server;

    protected Application app;
    protected SharedPreferences preferences;
    protected AccountManager accountManager;

    @Before
    public void setUpApp() throws Exception {
        // The server and the property outlive each test; later tests reuse them and only reset the
        // tables below.
        if (server == null) {
            server = new WebService(0);
            System.setProperty("lar.api_host", server.url());
        }
        // The tables are emptied, not replaced, so the url the app already read still reaches the
        // same server.
        server.accounts.clear();
        server.members.clear();
        server.registrations.clear();
        server.passcodes.clear();
        seedServer();

        // Singletons are dropped before the Application and its managers are fetched for this
        // test.
        newProcess();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        accountManager = AccountManager.get(app);
    }

    /** The one verified member that each test starts with. */
    protected static void seedServer() {
        server.accounts.put(MEMBER_TOKEN, MEMBER);
        server.members.add(MEMBER);
    }

    /**
     * Drops the app's singletons, which live as long as its process, as a new process would; locks
     * and flags stay.
     */
    protected static void newProcess() throws IllegalAccessException {
        for (Class<?> type : new Class<?>[] {PermissionManager.class, MainActivity.class,
                RecentPasscodesFragment.class, GCMBroadcastReceiver.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                // The filter decides what survives. Statics typed Object and primitives are
                // skipped, and final fields are left alone because they cannot be set.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType() != Object.class) {
                    field.setAccessible(true);
                    // A Volley queue is stopped before it is dropped, so its dispatcher threads do
                    // not carry on into the next test.
                    if (field.get(null) instanceof RequestQueue) {
                        ((RequestQueue) field.get(null)).stop();
                    }
                    field.set(null, null);
                }
            }
        }
    }

    /** Puts Google Play services on the device. */
    protected void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A Google account on the device, with the auth token that AccountManager hands out. */
    protected Account deviceAccount(String name, String token) {
        // The token is filed under Constant.GOOGLE_ACCOUNT_TOKEN_TYPE. A test can call
        // setAuthToken again later to swap in another token, as the refresh tests do.
        Account account = new Account(name, "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, Constant.GOOGLE_ACCOUNT_TOKEN_TYPE, token);
        return account;
    }

    /** The stored state of a signed-in user, as an earlier sign-in leaves it. */
    protected void signedIn(Permission permission, String registrationId, int version) {
        // commit, unlike apply, writes synchronously, so the values are in place before start()
        // creates the activity. The registration id and version let a test match or mismatch the
        // app's version.
        preferences.edit().putString(Constant.PREF_GOOGLE_ACCOUNT, MEMBER)
                .putString(Constant.PREF_GOOGLE_ACCOUNT_TOKEN, MEMBER_TOKEN)
                .putString(Constant.PREF_PERMISSION, permission.name())
                .putString(Constant.PREF_GCM_REG_ID, registrationId)
                .putInt(Constant.PREF_GCM_APP_VERSION, version)
                .commit();
    }

    protected MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    protected MainActivity start(Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible. The
        // activity's start-up work has therefore been posted by the time it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The adapter holds each item as a string resource id. Each id is turned into its text so
     * tests can compare menus as lists such as Welcome, Community, YouTube, Login.
     */
    protected static List<String> menu(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.drawer)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(activity.getString((Integer) adapter.getItem(i)));
        }
        return items;
    }

    /** The page that the activity shows beside the drawer. */
    protected static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the drawer's item with the given string id. */
    protected static void choose(Activity activity, int item) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Items are matched by resource id, not position, because the menu's length depends on
            // the permission. An id missing from the menu clicks nothing, but the method still
            // idles.
            if ((Integer) drawer.getItemAtPosition(i) == item) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                break;
            }
        }
        idle();
    }

    protected static void idle() {
        // Runs everything queued on the main looper, including Volley replies, which Volley
        // delivers on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while requests and tasks finish elsewhere. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds, before failing. The
        // condition is checked after each idle, so work that worker threads posted has run first.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
