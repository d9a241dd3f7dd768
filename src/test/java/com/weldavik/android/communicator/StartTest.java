package com.weldavik.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends AppHarness {
    @Test
    public void signedOutStartShowsLoginMenuAndWelcomePage() {
        MainActivity activity = start();

        assertEquals(Arrays.asList("Welcome", "Community", "YouTube", "Login"), menu(activity));
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(page instanceof WebViewFragment);
        assertEquals(Constant.WEBSITE_URL,
                shadowOf(((WebViewFragment) page).getWebView()).getLastLoadedUrl());
    }
}
