/*
 * Exposes the Main activity to page JavaScript through @JavascriptInterface methods for playback,
 * video placement, subtitles, device and build details, stored preferences, volume and file
 * access. WebView invokes these methods on a background thread, not the UI thread, so calls that
 * change views or restart the player post a Runnable through runOnUiThread, while quick queries
 * read the player directly. Results use encodings that JavaScript can test easily: 1 and 0 for
 * booleans, -1 or "{error}" for failures, and Base64 for file bytes. Each file method picks a base
 * directory from appDir and passes the caller's name through resolveInBase before touching the
 * file system. The viewport rectangle and the mute state are kept in fields that persist between
 * calls.
 */
package com.brivetor.vsaclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebViewBridge {

	/**
	 * Shared with every bridge call; the player, views and playback fields it exposes are read and
	 * written here, partly from the bridge thread and partly inside posted runnables.
	 */
	Main mainActivity;
	/**
	 * The last rectangle given to SetViewPort; the posted runnable reads these fields rather than
	 * its parameters, so it applies whatever values are stored when it runs.
	 */
	private int viewLeft;
	private int viewTop;
	private int viewWidth;
	private int viewHeight;
	private AudioManager audioManager;
	/**
	 * Read once at construction and used to convert between percent and stream steps, e.g. 15
	 * steps means 100 percent is step 15.
	 */
	private int maxVolume;
	/**
	 * The STREAM_MUSIC volume captured on mute and restored on unmute; it is only meaningful while
	 * muted is 1.
	 */
	private int savedVolume = 0;
	/**
	 * 1 while this bridge has muted the stream, else 0; it guards against saving 0 as the volume
	 * on a repeated mute.
	 */
	private int muted = 0;

	WebViewBridge(Main mainActivity) {
		this.mainActivity = mainActivity;
		audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@JavascriptInterface
	public void Exit() {
		// killProcess ends this app's process; System.exit follows in case that call returns.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	@JavascriptInterface
	public void Toast(String message) {
		Toast toast = Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	@JavascriptInterface
	public void ToastLong(String message) {
		Toast toast = Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.show();
	}

	@JavascriptInterface
	public void SetDefaultViewPort() {
		// Restores full-screen video: the frame fills its parent and is centered, and the surface
		// fills the frame with zero margins, undoing any SetViewPort placement.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				fParams.gravity = Gravity.CENTER;
				mainActivity.videoFrame.setLayoutParams(fParams);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				marginParams.leftMargin = 0;
				marginParams.topMargin = 0;
				mainActivity.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(marginParams));
			}
		});
	}

	@JavascriptInterface
	public void SetViewPort(final int left, final int top, final int width, final int height) {
		// Stored before posting so the UI runnable can read them; a second call made before the
		// first runnable runs makes both runnables apply the newer rectangle.
		this.viewLeft = left;
		this.viewTop = top;
		this.viewWidth = width;
		this.viewHeight = height;
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// The frame still fills the screen but is anchored top-left, so the surface
				// margins act as absolute offsets, e.g. SetViewPort(100, 50, 640, 360) puts a
				// 640x360 surface with its corner at x=100, y=50.
				fParams.gravity = Gravity.LEFT | Gravity.TOP;
				mainActivity.videoFrame.setLayoutParams(fParams);
				ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(viewWidth, viewHeight);
				marginParams.leftMargin = viewLeft;
				marginParams.topMargin = viewTop;
				mainActivity.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(marginParams));
			}
		});
	}

	@JavascriptInterface
	public void SetExternalSubtitles(String subSourceId) {
		// Only the setting changes here; if a player exists, it is restarted at its current
		// position through SeekTo so that playback starts again after the change.
		mainActivity.sourceId = subSourceId;
		if (mainActivity.player != null) {
			// getCurrentPosition returns milliseconds as an int, widened to long for SeekTo.
			mainActivity.playbackPosition = mainActivity.player.getPlayerControl().getCurrentPosition();
			SeekTo(mainActivity.playbackPosition);
		}
	}

	@JavascriptInterface
	public void EnableSubtitles(int enable) {
		// Any non-zero value enables, matching the 1/0 convention used elsewhere in this bridge.
		mainActivity.useSourceId = (enable != 0);
		if (mainActivity.player != null) {
			mainActivity.playbackPosition = mainActivity.player.getPlayerControl().getCurrentPosition();
			SeekTo(mainActivity.playbackPosition);
		}
	}

	@JavascriptInterface
	public void Play(String url, String type) {
		mainActivity.contentUri = Uri.parse(url);
		// Matching ignores case, so "HLS" and "hls" both select playerType 2; every other type
		// string, including an empty one, selects 3.
		switch (type.toLowerCase()) {
			case "hls":
				mainActivity.playerType = 2;
				break;
			default:
				mainActivity.playerType = 3;
				break;
		}
		// Playback always starts from position 0 on the UI thread; contentUri and playerType are
		// set beforehand on the bridge thread so startPlayback sees them.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.startPlayback(0L);
			}
		});
	}

	@JavascriptInterface
	public void LoadUrl(final String url) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared before the load starts so the flag does not carry over from the page
				// that was showing.
				mainActivity.pageLoaded = false;
				mainActivity.webView.loadUrl(url);
			}
		});
	}

	@JavascriptInterface
	public void SetGUIVisibility(final int visible) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// GONE, not INVISIBLE, so a hidden web view also takes no layout space and the
				// video beneath it fills the screen.
				mainActivity.webView.setVisibility((visible != 0) ? View.VISIBLE : View.GONE);
			}
		});
	}

	@JavascriptInterface
	public void SetLoadErrorScreenVisibility(final int visible) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.connectErrorView.setVisibility((visible != 0) ? View.VISIBLE : View.GONE);
			}
		});
	}

	@JavascriptInterface
	public void Stop() {
		// Cleared before the subtitle resets, so any restart they queue runs while contentUri is
		// null.
		mainActivity.contentUri = null;
		// reset subtitle settings
		EnableSubtitles(0);
		SetExternalSubtitles("");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.stopPlayback();
			}
		});
	}

	@JavascriptInterface
	public void Pause() {
		// Pause, Start and the getters below call the player control directly from the bridge
		// thread and do nothing, or return 0, when no player exists.
		if (mainActivity.player != null) {
			mainActivity.player.getPlayerControl().pause();
		}
	}

	@JavascriptInterface
	public void Start() {
		if (mainActivity.player != null) {
			mainActivity.player.getPlayerControl().start();
		}
	}

	@JavascriptInterface
	public int IsPlaying() {
		if (mainActivity.player != null) {
			return mainActivity.player.getPlayerControl().isPlaying() ? 1 : 0;
		} else {
			return 0;
		}
	}

	@JavascriptInterface
	public int GetCurrentPosition() {
		if (mainActivity.player != null) {
			// Milliseconds as reported by the player control; 0 both before playback and at the
			// start of a stream.
			return mainActivity.player.getPlayerControl().getCurrentPosition();
		} else {
			return 0;
		}
	}

	@JavascriptInterface
	public int GetDuration() {
		if (mainActivity.player != null) {
			return mainActivity.player.getPlayerControl().getDuration();
		} else {
			return 0;
		}
	}

	@JavascriptInterface
	public int GetBufferPercentage() {
		if (mainActivity.player != null) {
			return mainActivity.player.getPlayerControl().getBufferPercentage();
		} else {
			return 0;
		}
	}

	@JavascriptInterface
	public void SeekTo(final long msec) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.releasePlayer(false);
				mainActivity.startPlayback(msec);
			}
		});
	}

	@JavascriptInterface
	public String GetAppVersion() {
		return mainActivity.appVersion;
	}

	@JavascriptInterface
	public String GetDeviceInfo(String deviceInfoKey) {
		String result = "";
		// Keys are matched exactly and are case-sensitive; an unknown key leaves the result as the
		// empty string.
		switch (deviceInfoKey) {
			case "device":
				result = Build.DEVICE;
				break;
			case "hardware":
				result = Build.HARDWARE;
				break;
			case "board":
				result = Build.BOARD;
				break;
			case "manufacturer":
				result = Build.MANUFACTURER;
				break;
			case "bootloader":
				result = Build.BOOTLOADER;
				break;
			case "brand":
				result = Build.BRAND;
				break;
			case "display":
				result = Build.DISPLAY;
				break;
			case "fingerprint":
				result = Build.FINGERPRINT;
				break;
			case "host":
				result = Build.HOST;
				break;
			case "id":
				result = Build.ID;
				break;
			case "model":
				result = Build.MODEL;
				break;
			case "product":
				result = Build.PRODUCT;
				break;
			case "serial":
				result = Build.SERIAL;
				break;
			case "tags":
				result = Build.TAGS;
				break;
			case "time":
				// Build.TIME is a long, so it is turned into its decimal string to fit the String
				// result.
				result = String.valueOf(Build.TIME);
				break;
			case "type":
				result = Build.TYPE;
				break;
			case "user":
				result = Build.USER;
				break;
		}
		return result;
	}

	@JavascriptInterface
	public int GetAndroidAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public int GetAutostart() {
		return mainActivity.isAutoStartEnabled() ? 1 : 0;
	}

	@JavascriptInterface
	public void SetAutostart(int enable) {
		mainActivity.setAutoStartEnabled((enable != 0));
	}

	@JavascriptInterface
	public String GetDeviceMAC() {
		return new DeviceId(mainActivity).getNetworkMac();
	}

	@JavascriptInterface
	public String GetDeviceId() {
		return new DeviceId(mainActivity).getUuidFormatted();
	}

	@JavascriptInterface
	@TargetApi(Build.VERSION_CODES.M)
	public int CheckExternalStoragePermissions() {
		// Runtime permissions exist only from API 23 (M); below that they are granted at install,
		// so 1 is returned without checking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int writeExternalStorage = mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readExternalStorage = mainActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			// Both permissions must be granted for 1; either one missing gives 0.
			if (writeExternalStorage != PackageManager.PERMISSION_GRANTED ||
				readExternalStorage != PackageManager.PERMISSION_GRANTED) {
				return 0;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	@JavascriptInterface
	@TargetApi(Build.VERSION_CODES.M)
	public void RequestExternalStoragePermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Shows the system permission prompt with request code 1; the user's answer is
			// delivered to the activity, not to this method, so the page must poll
			// CheckExternalStoragePermissions afterwards.
			mainActivity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE},1);
		}
	}

	@JavascriptInterface
	public String GetStoredKeyValue(String key) {
		// Uses the app's default preferences; a missing key gives "" so the page cannot tell an
		// absent key from an empty value.
		return PreferenceManager.getDefaultSharedPreferences(mainActivity).getString(key, "");
	}

	@JavascriptInterface
	public int SetStoredKeyValue(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.putString(key, value);
		// commit writes synchronously and reports success; here 0 means success and 1 failure, the
		// opposite of the file methods.
		if (editor.commit()) {
			return 0;
		} else {
			return 1;
		}
	}

	@JavascriptInterface
	public int GetScreenWidth() {
		// Taken from the system resources' display metrics, in raw pixels, not from the web view's
		// CSS size.
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	@JavascriptInterface
	public int GetScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	@JavascriptInterface
	public int DeleteStoredKeyValue(String key) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
		editor.remove(key);
		// Removing a key that does not exist still commits and returns 0.
		if (editor.commit()) {
			return 0;
		} else {
			return 1;
		}
	}

	@JavascriptInterface
	public void SetVolume(int percent) {
		// Unmutes first so muted and savedVolume are cleared; otherwise a later SetMute(0) would
		// restore the old saved volume over this one.
		SetMute(0);
		// Integer division rounds down, e.g. 50 percent with maxVolume 15 gives step 7.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (percent * maxVolume / 100), 0);
	}

	@JavascriptInterface
	public int GetVolume() {
		// Converts back to percent with rounding down, so step 7 of 15 reads as 46, not the 50
		// that was set.
		return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume);
	}

	@JavascriptInterface
	public void SetMute(int mute) {
		// Mute and unmute each act only on a state change, so repeated calls leave savedVolume
		// intact.
		if (mute != 0) {
			if (muted == 0) {
				savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				muted = 1;
			}
		} else {
			if (muted != 0) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
				// Reset with the flag so GetMute reports 0 and the next mute captures a fresh
				// volume.
				savedVolume = 0;
				muted = 0;
			}
		}
	}

	@JavascriptInterface
	public int GetMute() {
		return muted;
	}

	@JavascriptInterface
	public int FileExists(int appDir, String fileName) {
		try {
			String AbsolutePath;
			// appDir 0 selects the app-specific external files directory; any other value selects
			// the root of shared external storage; the same rule is repeated in every file method
			// below.
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// Any failure, including a name rejected by resolveInBase, returns -1, which the page
			// must tell apart from 0 (absent).
			return (fileObject.exists()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileDelete(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// delete returns false for a missing file or a non-empty directory, giving 0.
			return (fileObject.delete()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileRename(int appDir, String oldName, String newName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			// Both names are checked against the same base, so a rename cannot move a file into
			// the other base directory.
			File from = resolveInBase(AbsolutePath, oldName);
			File to   = resolveInBase(AbsolutePath, newName);
			return (from.renameTo(to)) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileWrite(int appDir, String fileName, String data) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			// Decoded before the file is opened, so malformed Base64 throws and returns -1 without
			// creating or truncating the file.
			byte[] dataDecoded = Base64.decode(data, Base64.DEFAULT);
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// FileOutputStream creates the file or truncates an existing one; try-with-resources
			// closes it even when the write fails.
			try (FileOutputStream Stream = new FileOutputStream(fileObject)) {
				Stream.write(dataDecoded);
			}
			return 1;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public String FileRead(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// The buffer is sized from the current length, and a single read call fills it, so an
			// empty or missing file gives an empty or error result respectively.
			byte[] buffer = new byte[(int) fileObject.length()];
			try (FileInputStream Stream = new FileInputStream(fileObject)) {
				Stream.read(buffer, 0, buffer.length);
			}
			// Android's DEFAULT flag inserts line breaks every 76 characters of output, so the
			// page must accept wrapped Base64.
			return Base64.encodeToString(buffer, Base64.DEFAULT);
		} catch (Exception exception) {
			return "{error}";
		}
	}

	@JavascriptInterface
	public int FileCanExecute(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.canExecute()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileCanRead(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.canRead()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileCanWrite(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.canWrite()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public String FileGetAbsolutePath(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// Returns the path as built by resolveInBase, not its canonical form, so it may still
			// contain ".." segments.
			return fileObject.getAbsolutePath();
		} catch (Exception exception) {
			return "{error}";
		}
	}

	@JavascriptInterface
	public long FileGetTotalSpace(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// Space figures describe the partition holding the path; a path that does not exist
			// reports 0, not -1.
			return fileObject.getTotalSpace();
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public long FileGetUsableSpace(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return fileObject.getUsableSpace();
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileSetExecutable(int appDir, String fileName, int executable) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// setExecutable, setReadable and setWritable change only the owner's permission bit;
			// false from the file system gives 0.
			return (fileObject.setExecutable((executable != 0))) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileSetReadable(int appDir, String fileName, int readable) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.setReadable((readable != 0))) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileSetWritable(int appDir, String fileName, int writable) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.setWritable((writable != 0))) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileSetReadOnly(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.setReadOnly()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int FileLength(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			// The long length is narrowed to int for the JavaScript return value.
			return (int) fileObject.length();
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int DirectoryCreate(int appDir, String directoryName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File directoryObject = resolveInBase(AbsolutePath, directoryName);
			// mkdirs creates missing parents too and returns false when the directory already
			// exists, so 0 does not always mean failure.
			return (directoryObject.mkdirs()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int IsDirectory(int appDir, String directoryName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File directoryObject = resolveInBase(AbsolutePath, directoryName);
			return (directoryObject.isDirectory()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public int IsFile(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			return (fileObject.isFile()) ? 1 : 0;
		} catch (Exception exception) {
			return -1;
		}
	}

	@JavascriptInterface
	public String FileList(int appDir, String directoryName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File directoryObject = resolveInBase(AbsolutePath, directoryName);
			// Names are joined with "/", which cannot occur in a file name, so the page can split
			// on it; a non-directory makes list return null and the join throw, giving "{error}",
			// while an empty directory gives "".
			return TextUtils.join("/", directoryObject.list());
		} catch (Exception exception) {
			return "{error}";
		}
	}

	@JavascriptInterface
	public int FileInstall(int appDir, String fileName) {
		try {
			String AbsolutePath;
			if (appDir == 0) {
				AbsolutePath = String.valueOf(mainActivity.getExternalFilesDir(null));
			} else {
				AbsolutePath = Environment.getExternalStorageDirectory().toString();
			}
			File fileObject = resolveInBase(AbsolutePath, fileName);
			Intent promptInstall;
			Uri fileUri = Uri.fromFile(fileObject);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(
					mainActivity,
					mainActivity.getApplicationContext().getPackageName() + ".provider",
					fileObject
				);
			}
			promptInstall = new Intent(Intent.ACTION_VIEW);
			// Marks the package as not from an unknown source, starts the installer in a new task
			// because the bridge is not in an activity call, and grants it read access to the
			// content URI.
			promptInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,true);
			promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			promptInstall.setDataAndType(fileUri, "application/vnd.android.package-archive");
			mainActivity.startActivity(promptInstall);
			// 1 means only that the installer screen was launched, not that installation
			// succeeded.
			return 1;
		} catch (Exception exception) {
			return -1;
		}
	}

	/**
	 * Precondition: name is appended to basePath as raw text, so it must begin with a separator to
	 * land inside the base, e.g. base /a/b and name "/x/f.txt" give /a/b/x/f.txt. The joined path
	 * is canonicalized, which resolves ".." and symbolic links, and must equal the base or lie
	 * under it; otherwise IOException is thrown, which each caller turns into -1 or "{error}".
	 */
	private static File resolveInBase(String basePath, String name) throws IOException {
		File base = new File(basePath).getCanonicalFile();
		File target = new File(basePath + name);
		File canonical = target.getCanonicalFile();
		// The trailing separator keeps a sibling such as /a/bc from passing the prefix test for
		// base /a/b.
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!canonical.equals(base) && !canonical.getPath().startsWith(prefix)) {
			throw new IOException("Path outside base directory: " + name);
		}
		// The uncanonicalized target is returned, so callers act on the path as the page wrote it
		// once the check has passed.
		return target;
	}
}
