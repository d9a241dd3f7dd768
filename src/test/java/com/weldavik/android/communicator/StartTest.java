/*
 * Checks what MainActivity shows at start for a signed-out user and a trusted user. It also checks
 * where each drawer item leads, and that the menu item extra opens its page only when the current
 * menu holds it. No waiting is needed, because the stored permission decides the menu as soon as
 * setup returns.
 */
package com.weldavik.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {
    @Test
    public void signedOutStartShowsLoginMenuAndWelcomePage() {
        MainActivity activity = start();

        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Login"), menu(activity));
        assertTrue(page(activity) instanceof WebViewFragment);
        // A signed-out start is expected to open the welcome page loaded with
        // Constant.WEBSITE_URL.
        assertEquals(Constant.WEBSITE_URL,
                shadowOf(((WebViewFragment) page(activity)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void trustedStartShowsFullMenuAndPasscodesPage() {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.TRUSTED, "reg-1", 1);

        MainActivity activity = start();

        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Passcodes", "Settings", "Logout"),
                menu(activity));
        assertTrue(page(activity) instanceof RecentPasscodesFragment);
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.TRUSTED, "reg-1", 1);
        MainActivity activity = start();

        // Community and YouTube leave the app through VIEW intents; Welcome and Passcodes swap the
        // content fragment instead.
        choose(activity, DrawerManager.COMMUNITY);
        Intent community = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertEquals(Constant.COMMUNITY_URL, community.getDataString());

        choose(activity, DrawerManager.YOUTUBE);
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals(Constant.INGRESS_YOUTUBE_CHANNEL_URL, youtube.getDataString());

        choose(activity, DrawerManager.WELCOME);
        assertTrue(page(activity) instanceof WebViewFragment);
        choose(activity, DrawerManager.PASSCODES);
        assertTrue(page(activity) instanceof RecentPasscodesFragment);

        choose(activity, DrawerManager.SETTINGS);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The started intent is replayed to build the settings screen and find its three
        // preferences.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertNotNull(screen.findPreference(Constant.PREF_PASSCODE_NOTIFY));
        assertNotNull(screen.findPreference(Constant.PREF_PASSCODE_VIBRATE));
        assertNotNull(screen.findPreference(Constant.PREF_PASSCODE_SOUND));
    }

    @Test
    public void menuItemExtraOpensItsPageOnlyWhenTheMenuHoldsIt() throws Exception {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(Constant.EXTRA_MENU_ITEM, R.string.passcodes);

        // Signed out, the extra names an item the menu lacks, so the welcome page shows instead.
        assertTrue(page(start(intent)) instanceof WebViewFragment);

        deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.TRUSTED, "reg-1", 1);
        // The signed-in state is written after the first start, so singletons are dropped before
        // the second start.
        newProcess();
        MainActivity activity = start(intent);
        assertTrue(page(activity) instanceof RecentPasscodesFragment);
        // In Welcome, Community, YouTube, Passcodes, Passcodes sits at position 3, so the drawer
        // is expected to mark that position checked.
        assertEquals(3, ((ListView) activity.findViewById(R.id.drawer)).getCheckedItemPosition());
    }
}
