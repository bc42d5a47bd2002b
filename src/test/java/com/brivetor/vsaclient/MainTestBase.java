/*
 * Shared Robolectric setup for the Main tests: before each test a Main activity goes through its
 * full start-up, and the object registered under the JavaScript name vsaClient is fetched as the
 * bridge. Helpers read the last URL loaded into the WebView, advance the main looper clock, wait
 * for a player event, look for the HDMI receiver and catch process exit.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

// Starts Main as Android would and finds the bridge that the page calls.
@RunWith(RobolectricTestRunner.class)
public abstract class MainTestBase {

    protected ActivityController<Main> controller;
    protected Main main;
    protected WebViewBridge bridge;

    @Before
    public void startMain() {
        // setup() runs create, start, resume and visible, as the system would.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        bridge = bridgeOf(main);
    }

    protected static WebViewBridge bridgeOf(Main main) {
        return (WebViewBridge) shadowOf(main.webView).getJavascriptInterface("vsaClient");
    }

    protected String lastUrl() {
        return shadowOf(main.webView).getLastLoadedUrl();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    // Lets the player's loader thread finish until the page is told the event.
    protected void awaitEvent(String event) throws InterruptedException {
        String url = "javascript:document.dispatchEvent(vsaEvents." + event + ")";
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 500 times at 10 ms, about 5 seconds, running main-looper tasks each time,
        // since player events are posted there from the loader thread.
        for (int i = 0; i < 500 && !url.equals(lastUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(url, lastUrl());
    }

    protected static boolean hdmiReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(AudioManager.ACTION_HDMI_AUDIO_PLUG)) {
                return true;
            }
        }
        return false;
    }

    // Runs what ends the process, stopping System.exit so that the test run goes on.
    protected static void assertExits(Runnable exit) {
        // checkPermission allows everything so only exits are blocked, and the thrown message
        // carries the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exit.run();
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in every case so later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
