/*
 * Hosts a full-screen, transparent WebView user interface over a SurfaceView that a VideoPlayer
 * renders into, with a shutter view covering the video until it is ready. The page reaches native
 * code through a WebViewBridge exposed as vsaClient, and native code talks back by loading
 * javascript: URLs that dispatch vsaEvents objects or CustomEvents on the page's document. Player
 * state changes, player errors, remote-control keys, permission results and load errors all travel
 * that way. The public playback fields are read by startPlayback. onPause releases the player and
 * records its position and playing flag, and onResume rebuilds it from those.
 */
package com.brivetor.vsaclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.Util;
import com.brivetor.startv.R;
import com.brivetor.vsaclient.player.ContentIdParameters;
import com.brivetor.vsaclient.player.ContentIdSource;
import com.brivetor.vsaclient.player.DefaultParameters;
import com.brivetor.vsaclient.player.DefaultSource;
import com.brivetor.vsaclient.player.UriSource;
import com.brivetor.vsaclient.player.UrlSource;
import com.brivetor.vsaclient.player.VideoPlayer;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

public class Main extends AppCompatActivity implements SurfaceHolder.Callback, AudioCapabilitiesReceiver.Listener,
        VideoPlayer.CaptionListener, VideoPlayer.Listener {

    /**
     * Null means nothing to play: startPlayback, onAudioCapabilitiesChanged and onResume do
     * nothing while it is null.
     */
    public Uri contentUri;

    public AspectRatioFrameLayout videoFrame;
    private View shutter;
    private SubtitleLayout subtitles;
    public SurfaceView surfaceView;
    private String databasePath;
    public WebView webView;

    public RelativeLayout connectErrorView;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    /**
     * Picks the source class in createPlayerSource: 0 content-id source, 1 default source, 2 URL
     * string source, 3 Uri source; any other value throws when playback starts.
     */
    public int playerType = 2;
    public String sourceId = "";
    /**
     * When true, sourceId is handed to source types 2 and 3; when false they get an empty string.
     */
    public boolean useSourceId = false;
    public String contentIdKey = "content_id";
    public String contentIdValue = "";

    public VideoPlayer player;
    /**
     * Filled in onPause and by onAudioCapabilitiesChanged, then read when playback is rebuilt.
     */
    public long playbackPosition;
    public boolean wasPlaying;

    /**
     * Becomes true 50 ms after a page finishes loading; until then load errors show the native
     * error view instead of reaching the page.
     */
    public boolean pageLoaded = false;

    public String appVersion = "1.1.0";

    // Internal methods

    private void hideSystemUi(View view) {
        // This snippet hides the system bars.
        view.setSystemUiVisibility(
            // Keep the layout stable, lay it out behind the navigation bar
            // and dim what remains visible.
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LOW_PROFILE
            // Hide the nav bar and status bar
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    // Escapes a value as a JavaScript string literal for use in a javascript: URL.
    private static String toJsString(String value) {
        // Percent signs are encoded after quoting so that percent-decoding of the javascript: URL
        // gives them back; for example 50% becomes "50%25" in the URL and "50%" in the page.
        return JSONObject.quote(value).replace("%", "%25");
    }

    private VideoPlayer.PlayerSource createPlayerSource() {
        String userAgent = Util.getUserAgent(this, "vsaClient");
        switch (playerType) {
            case 0:
                return new ContentIdSource(this, userAgent, contentUri.toString(), new ContentIdParameters(contentIdKey, contentIdValue));
            case 1:
                return new DefaultSource(this, userAgent, contentUri.toString(), new DefaultParameters());
            case 2:
                return new UrlSource(this, userAgent, contentUri.toString(), useSourceId ? sourceId : "");
            case 3:
                return new UriSource(this, userAgent, contentUri, useSourceId ? sourceId : "");
            default:
                throw new IllegalStateException("Unsupported type: " + playerType);
        }
    }

    private void showShutter() {
        shutter.setVisibility(View.VISIBLE);
    }

    private void configureSubtitles() {
        CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
        subtitles.setStyle(style);
        subtitles.setFractionalTextSize(0.06396F);
    }

    /**
     * Creates, seeks and prepares a player only when none exists, so calling it with a new
     * position while a player is alive does not seek. Surface, autoplay and text-track choice are
     * reapplied on every call.
     */
    public void startPlayback(long position) {
        if (contentUri == null) {
            return;
        }
        configureSubtitles();
        if (player == null) {
            player = new VideoPlayer(createPlayerSource());
            player.addListener(this);
            player.setCaptionListener(this);
            // Seeking before prepare makes the first load begin at the saved position.
            player.seekTo(position);
            player.prepare();
        }
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(true);
        // Text track 0 is selected only when a source id is in use; -1 turns text off.
        player.setSelectedTrack(VideoPlayer.TYPE_TEXT, useSourceId && sourceId != "" ? 0 : -1);
    }

    // VideoPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Each known state becomes a named vsaEvents event for the page; the shutter shows in idle
        // and ended and is hidden on ready, so the video is uncovered only once it can render.
        switch(playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerbufferingEvent)");
                break;
            case ExoPlayer.STATE_IDLE:
                showShutter();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playeridleEvent)");
                break;
            case ExoPlayer.STATE_PREPARING:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerpreparingEvent)");
                break;
            case ExoPlayer.STATE_READY:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerreadyEvent)");
                shutter.setVisibility(View.GONE);
                break;
            case ExoPlayer.STATE_ENDED:
                showShutter();
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playerendedEvent)");
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // The page gets only the event; the exception is not passed on and the player is left as
        // it is.
        webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.playererrorEvent)");
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        // Restarts playback at the current position with the new audio capabilities.
        if (player != null && contentUri != null) {
            // The position must be read before stopPlayback nulls the player; the new player built
            // by startPlayback picks up the changed audio capabilities.
            playbackPosition = player.getCurrentPosition();
            stopPlayback();
            startPlayback(playbackPosition);
        }
    }

    // Text callback.

    @Override
    public void onCues(List<Cue> list) {
        subtitles.setCues(list);
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface can appear after the player exists, so the new surface is attached here.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches the player before the surface goes away so it never draws into a destroyed
            // surface.
            player.clearSurface();
        }
    }

    // VideoPlayer.Listener video size callback.

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Display width is the pixel width scaled by the pixel aspect; height 0 falls back to 1.
        // Example: 720x576 with ratio 1.0667 gives 768/576, about 1.333.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
        videoFrame.setAspectRatio(aspectRatio);
    }

    /**
     * Nulling the field makes the next startPlayback build a fresh player.
     */
    public void releasePlayer(boolean showShutter) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (showShutter) {
            showShutter();
        }
    }

    // Player stuff routine

    public void stopPlayback() {
        releasePlayer(true);
    }

    // Autostart routne
    public void setAutoStartEnabled(boolean v) {
        // commit stores the flag synchronously under AutoStartApplication in the "main"
        // preferences; isAutoStartEnabled reads it with false as the default.
        SharedPreferences sp = getSharedPreferences("main", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("AutoStartApplication", v);
        editor.commit();
    }

    public boolean isAutoStartEnabled() {
        SharedPreferences sp = getSharedPreferences("main", MODE_PRIVATE);
        return sp.getBoolean("AutoStartApplication", false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getDir creates the private databases directory if it is absent; its path is later given
        // to the WebView's database settings.
        File directory = getApplicationContext().getDir("databases", Context.MODE_PRIVATE);
        databasePath = directory.getPath();

        setContentView(R.layout.activity_main);
        connectErrorView = findViewById(R.id.connect_error);
        TextView exclamation = findViewById(R.id.exclamation);
        // Both the icon font and the glyph for the exclamation view come from the bundled asset.
        Typeface icons = Typeface.createFromAsset(getAssets(), "awesome.ttf");
        exclamation.setTypeface(icons);
        exclamation.setText("\uf06a");
        TextView message = findViewById(R.id.message);
        message.setText(getString(R.string.service_connect_failure));

        shutter = findViewById(R.id.shutter);

        videoFrame = findViewById(R.id.video_frame);

        surfaceView = findViewById(R.id.surface_view);
        // Registering the activity keeps the player's surface in step with the SurfaceView through
        // surfaceCreated and surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);

        subtitles = findViewById(R.id.subtitles);

        webView = findViewById(R.id.user_interface);
        // The page's script calls SetGUIVisibility and SetLoadErrorScreenVisibility on this bridge
        // from the onPageFinished check below.
        webView.addJavascriptInterface(new WebViewBridge(this), "vsaClient");

        hideSystemUi(connectErrorView);
        hideSystemUi(webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, final String url) {

                // After 50 ms the page is marked loaded and checked: if its first title element
                // reads vsjsapp, the GUI is shown through the bridge; otherwise the load-error
                // screen is. This runs again on every page finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pageLoaded = true;
                        webView.loadUrl("javascript:if((typeof document.getElementsByTagName('title')[0] != 'undefined') && " +
                            "(document.getElementsByTagName('title')[0].innerHTML === 'vsjsapp')) {" +
                            "vsaClient.SetGUIVisibility(1);} else {" +
                            "vsaClient.SetLoadErrorScreenVisibility(1)}");
                    }
                }, 50);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Before loading, any failure except a favicon request reveals the native error
                // view; afterwards it is passed to the page as an 'error' CustomEvent carrying
                // code, description and URL.
                if (!pageLoaded) {
                    if (!failingUrl.toLowerCase().contains("favicon.ico")) {
                        connectErrorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    webView.loadUrl("javascript:var d = {}; d.errorCode = " + errorCode + "; d.errorDescription = " + toJsString(String.valueOf(description)) + "; d.url = " + toJsString(String.valueOf(failingUrl)) + "; document.dispatchEvent(new CustomEvent('error', {detail: d}));");
                }
            }

            // API 23 form of the same callback, with the same rules, reading the code, description
            // and URL from the request and error objects.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!pageLoaded) {
                    if (!request.getUrl().toString().toLowerCase().contains("favicon.ico")) {
                        connectErrorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    webView.loadUrl("javascript:var d = {}; d.errorCode = " + error.getErrorCode() + "; d.errorDescription = " + toJsString(String.valueOf(error.getDescription())) + "; d.url = " + toJsString(String.valueOf(request.getUrl())) + "; document.dispatchEvent(new CustomEvent('error', {detail: d}));");
                }
            }
        });
        webView.setPadding(0, 0, 0, 0);


        WebSettings webSettings = webView.getSettings();
        String defaultUserAgentString = webSettings.getUserAgentString();
        // For example, the default string gains " vsaClient/1.1.0".
        webSettings.setUserAgentString(defaultUserAgentString + " vsaClient/" + appVersion);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databasePath);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setTextZoom(100);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);


        String url = getString(R.string.app_url);
        webView.loadUrl(url);
        // Registered here and unregistered in onDestroy; its callback restarts playback.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        audioCapabilitiesReceiver.unregister();
        stopPlayback();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With the connect-error view showing, Back ends the process; otherwise the page
                // decides. Every key listed here returns true, so the system default action does
                // not run.
                if (connectErrorView.getVisibility() == View.VISIBLE) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    return true;
                }
                else {
                    webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.backbuttonEvent)");
                    return true;
                }
            case KeyEvent.KEYCODE_MENU:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.menubuttonEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumeupEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumemuteEvent)");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.volumedownEvent)");
                return true;
            // Play, pause and play/pause all send the same pauseEvent; the page decides what it
            // means.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.pauseEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.ffwdEvent)");
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.rewEvent)");
                return true;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_PROG_RED:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.redF1Event)");
                return true;
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_PROG_GREEN:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.greenF2Event)");
                return true;
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_PROG_YELLOW:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.yellowF3Event)");
                return true;
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_PROG_BLUE:
                webView.loadUrl("javascript:document.dispatchEvent(vsaEvents.blueF4Event)");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent calls see the new one.
        stopPlayback();
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            // Both values must be read before stopPlayback releases and nulls the player.
            wasPlaying = player.getPlayerControl().isPlaying();
            playbackPosition = player.getCurrentPosition();
            stopPlayback();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted only when there is at least one result and all are granted; an empty array gives
        // false, and [GRANTED, DENIED] also gives false.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        webView.loadUrl("javascript:document.dispatchEvent(new CustomEvent('permissionresult', {detail: " + (granted ? "true" : "false") + "}));");
    }

    @Override
    public void onResume() {
        super.onResume();
        // System bars are hidden again because they can come back while paused; playback restarts
        // only if content is set and it was playing at pause.
        hideSystemUi(webView);
        if (contentUri != null) {
            if (wasPlaying) {
                startPlayback(playbackPosition);
            }
        }
    }
}
