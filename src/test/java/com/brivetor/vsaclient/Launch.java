package com.brivetor.vsaclient;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// The start, not a test (the default test run leaves it out): starts Main as Android would, with Robolectric as
// the host, and prints what the app did. Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Only prints and asserts nothing, so it passes whatever the app shows.
     */
    @Test
    public void launch() {
        // setup() takes the activity through create, start and resume.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowWebView webView = shadowOf(main.webView);
        System.out.println("WebView loads:         " + webView.getLastLoadedUrl());
        System.out.println("User agent:            " + main.webView.getSettings().getUserAgentString());
        // Null here means no bridge was added under that name.
        System.out.println("vsaClient bridge:      " + webView.getJavascriptInterface("vsaClient"));
        System.out.println("Web UI shows:          " + (main.webView.getVisibility() == View.VISIBLE));
        System.out.println("Connect-error screen:  " + (main.connectErrorView.getVisibility() == View.VISIBLE));
    }
}
