/*
 * Tests Main's start-up and its handling of page events: full-screen window, the hidden
 * connect-error screen, user agent and mixed-content settings, the start URL and the HDMI
 * receiver; the delayed page check; load errors, which show the error screen before the page has
 * loaded and reach the page as a quoted JavaScript error event after; remote keys mapped to
 * vsaEvents; exit paths; view port and video aspect; navigation, toasts and permission results.
 * Main reports to the page through javascript: URLs, so the tests read the last URL loaded into
 * the WebView.
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivetor.startv.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class MainTest extends MainTestBase {

    /**
     * Prefix of every key event URL; the test appends the event name and the closing parenthesis.
     */
    private static final String EVENT = "javascript:document.dispatchEvent(vsaEvents.";

    @Test
    public void startShowsThePortalWithTheBridge() {
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TextView exclamation = main.findViewById(R.id.exclamation);
        // A single code point drawn with the awesome.ttf typeface checked on the next line, so the
        // two change together.
        assertEquals("\uf06a", exclamation.getText().toString());
        assertEquals("awesome.ttf", shadowOf(exclamation.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(main.getString(R.string.service_connect_failure),
                ((TextView) main.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, main.connectErrorView.getVisibility());
        assertTrue(bridge != null);
        // The suffix carries the same version that BridgeTest reads from GetAppVersion.
        assertTrue(main.webView.getSettings().getUserAgentString().endsWith(" vsaClient/1.1.0"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());
        assertEquals("http://localhost:8080/", lastUrl());
        assertTrue(hdmiReceiverRegistered());
    }

    @Test
    public void finishedPageIsCheckedAfter50ms() {
        // Calls the client directly; Main waits 50 ms on the main looper before checking the page,
        // so at 49 ms pageLoaded is still false.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, "http://localhost:8080/");
        idleFor(49);
        assertFalse(main.pageLoaded);
        idleFor(1);
        assertTrue(main.pageLoaded);
        // The check is itself a javascript: URL that looks for a title element.
        assertTrue(lastUrl().startsWith("javascript:if((typeof document.getElementsByTagName('title')[0] != 'undefined')"));
    }

    /**
     * Builds a main-frame GET request with no headers for the newer onReceivedError overload.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(final int code, final String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void loadErrorBeforeThePageShowsTheErrorScreenButNotForTheFavicon() {
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // Both onReceivedError overloads are tried; a favicon URL in either letter case leaves the
        // error screen hidden.
        client.onReceivedError(main.webView, -2, "lookup", "http://localhost:8080/FAVICON.ICO");
        client.onReceivedError(main.webView, request("http://localhost:8080/favicon.ico"), error(-2, "lookup"));
        assertEquals(View.GONE, main.connectErrorView.getVisibility());
        client.onReceivedError(main.webView, -2, "lookup", "http://localhost:8080/");
        assertEquals(View.VISIBLE, main.connectErrorView.getVisibility());
        // Hidden again so the newer overload must reopen it on its own.
        main.connectErrorView.setVisibility(View.GONE);
        client.onReceivedError(main.webView, request("http://localhost:8080/"), error(-2, "lookup"));
        assertEquals(View.VISIBLE, main.connectErrorView.getVisibility());
    }

    @Test
    public void loadErrorAfterThePageReachesItQuoted() {
        main.pageLoaded = true;
        WebViewClient client = shadowOf(main.webView).getWebViewClient();
        // Quotes, a percent sign and slashes show the escaping: double quotes become \" inside the
        // JavaScript string, % becomes %25 so it survives URL decoding, / becomes \/, and single
        // quotes stay as they are.
        client.onReceivedError(main.webView, -6, "can't \"connect\" 100%", "http://localhost:8080/a'b");
        assertEquals("javascript:var d = {}; d.errorCode = -6; d.errorDescription = \"can't \\\"connect\\\" 100%25\";"
                + " d.url = \"http:\\/\\/localhost:8080\\/a'b\"; document.dispatchEvent(new CustomEvent('error', {detail: d}));",
                lastUrl());
        client.onReceivedError(main.webView, request("http://localhost:8080/x.js"), error(-8, "timeout"));
        assertTrue(lastUrl().contains("d.errorCode = -8; d.errorDescription = \"timeout\"; d.url = \"http:\\/\\/localhost:8080\\/x.js\""));
        // Once the page has loaded, errors go to the page and the error screen stays hidden.
        assertEquals(View.GONE, main.connectErrorView.getVisibility());
    }

    @Test
    public void remoteKeysReachThePage() {
        // Key codes and event names pair by index, so both arrays must stay the same length;
        // MEDIA_PLAY maps to pause, red and yellow come from colour keys, green and blue from F2
        // and F4.
        int[] keys = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_PROG_RED,
            KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_F4};
        String[] events = {"backbutton", "menubutton", "volumeup", "volumemute", "volumedown", "pause", "ffwd", "rew",
            "redF1", "greenF2", "yellowF3", "blueF4"};
        for (int i = 0; i < keys.length; i++) {
            // onKeyDown must report each key as handled.
            assertTrue(main.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertEquals(EVENT + events[i] + "Event)", lastUrl());
        }
    }

    @Test
    public void backOnTheErrorScreenEndsTheApp() {
        main.connectErrorView.setVisibility(View.VISIBLE);
        // Back ends the app only while the error screen shows; otherwise it reaches the page as
        // backbuttonEvent.
        assertExits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Main both kills its own process and calls System.exit(0).
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitEndsTheApp() {
        assertExits(() -> bridge.Exit());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void viewPortPlacesTheSurfaceAndVideoSizeSetsTheAspectRatio() {
        // Margins place the surface at x 10, y 20 with size 640 by 360, and the frame is pinned to
        // the top left.
        bridge.SetViewPort(10, 20, 640, 360);
        FrameLayout.LayoutParams surface = (FrameLayout.LayoutParams) main.surfaceView.getLayoutParams();
        assertEquals(10, surface.leftMargin);
        assertEquals(20, surface.topMargin);
        assertEquals(640, surface.width);
        assertEquals(360, surface.height);
        assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) main.videoFrame.getLayoutParams()).gravity);
        // The default resets margins to 0, size to MATCH_PARENT and the frame gravity to centre.
        bridge.SetDefaultViewPort();
        surface = (FrameLayout.LayoutParams) main.surfaceView.getLayoutParams();
        assertEquals(0, surface.leftMargin);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, surface.width);
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) main.videoFrame.getLayoutParams()).gravity);

        main.onVideoSizeChanged(1920, 1080, 0, 1f);
        int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        main.videoFrame.measure(exactly1000, exactly1000);
        assertEquals(1000, main.videoFrame.getMeasuredWidth());
        // A 1920x1080 video in a 1000 by 1000 box keeps the width: 1000 * 1080 / 1920 = 562.5,
        // measured as 563.
        assertEquals(563, main.videoFrame.getMeasuredHeight());
    }

    @Test
    public void pageNavigatesAndShowsOrHidesItsViews() {
        main.pageLoaded = true;
        // LoadUrl loads the URL and clears pageLoaded, as for a fresh page.
        bridge.LoadUrl("http://localhost:8080/tv");
        assertEquals("http://localhost:8080/tv", lastUrl());
        assertFalse(main.pageLoaded);
        bridge.SetGUIVisibility(0);
        assertEquals(View.GONE, main.webView.getVisibility());
        bridge.SetGUIVisibility(1);
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        bridge.SetLoadErrorScreenVisibility(1);
        assertEquals(View.VISIBLE, main.connectErrorView.getVisibility());
        bridge.SetLoadErrorScreenVisibility(0);
        assertEquals(View.GONE, main.connectErrorView.getVisibility());
    }

    @Test
    public void toastsShowTheText() {
        bridge.Toast("short one");
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        bridge.ToastLong("long one");
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void permissionResultReachesThePage() {
        // The event detail is true only when every grant is 0, PERMISSION_GRANTED; a single -1
        // makes it false.
        main.onRequestPermissionsResult(1, new String[] {"a", "b"}, new int[] {0, 0});
        assertEquals("javascript:document.dispatchEvent(new CustomEvent('permissionresult', {detail: true}));", lastUrl());
        main.onRequestPermissionsResult(1, new String[] {"a", "b"}, new int[] {0, -1});
        assertTrue(lastUrl().contains("{detail: false}"));
    }
}
