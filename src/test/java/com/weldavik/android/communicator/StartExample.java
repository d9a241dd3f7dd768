/*
 * Launches MainActivity from the package's launcher intent, as a device would. It then prints the
 * api host, the drawer menu and the page shown, adding the page's loaded url when it is a web
 * page.
 */
package com.weldavik.android.communicator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import org.junit.Test;

/**
 * The app's start, kept out of the test run: launches MainActivity as the launcher does, against
 * the web service stand-in, and prints what the screen shows.
 *
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartExample extends AppHarness {
    @Test
    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = start(launcher);

        System.out.println("lar.api_host: " + Constant.API_HOST);
        System.out.println("Menu: " + String.join(", ", menu(activity)));
        Fragment page = page(activity);
        // The url is the WebView's last load, which WebViewFragment takes from the arguments set
        // by its factory.
        System.out.println("Page: " + page.getClass().getSimpleName()
                + (page instanceof WebViewFragment
                        ? " " + shadowOf(((WebViewFragment) page).getWebView()).getLastLoadedUrl() : ""));
    }
}
