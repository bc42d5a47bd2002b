/*
 * Checks the WebViewBridge methods the page calls, each test on a fresh Main from MainTestBase
 * under Robolectric. It covers device info and a device id that persists in shared preferences,
 * autostart and key-value storage, volume with mute, storage permission checks and requests, file
 * operations in the app directory and shared storage, refusal of paths that climb out of the base,
 * and installing a package through a file provider intent. Integer results are 1 for yes or
 * success and 0 for no, with -1 for a refused path; failed string reads give "{error}".
 */
package com.brivetor.vsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BridgeTest extends MainTestBase {

    /**
     * Matches the format FileWrite takes and FileRead returns: UTF-8 bytes in Base64 with DEFAULT
     * flags, which add a trailing newline.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void deviceInfoComesFromTheBuildAndTheIdStaysAcrossRestarts() {
        assertEquals("1.1.0", bridge.GetAppVersion());
        assertEquals(Build.MODEL, bridge.GetDeviceInfo("model"));
        // An unknown field name gives an empty string.
        assertEquals("", bridge.GetDeviceInfo("unknown"));
        assertEquals(Build.VERSION.SDK_INT, bridge.GetAndroidAPILevel());
        assertTrue(bridge.GetScreenWidth() > 0 && bridge.GetScreenHeight() > 0);

        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        // Clearing the static cache makes the next GetDeviceId act as in a fresh process.
        DeviceId.deviceUuid = null;
        // The MAC may be empty or colon-separated pairs of upper-case hex digits.
        assertTrue(bridge.GetDeviceMAC().matches("|([0-9A-F]{2}:)*[0-9A-F]{2}"));
        String id = bridge.GetDeviceId();
        // Three groups of four upper-case hex digits joined by dashes.
        assertTrue(id.matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(id, bridge.GetDeviceId());
        DeviceId.deviceUuid = null; // a new process reads it back from device_id.xml
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba0987654321");
        // A changed Android ID leaves the stored id unchanged, so it is read back rather than
        // derived again.
        assertEquals(id, bridge.GetDeviceId());
        main.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).edit().clear().commit();
        DeviceId.deviceUuid = null; // a first run on a device that gives no Android ID
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // With no stored preferences and no Android ID, an id in the same format is still
        // produced.
        assertTrue(bridge.GetDeviceId().matches("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
    }

    @Test
    public void autostartIsStored() {
        assertEquals(0, bridge.GetAutostart());
        bridge.SetAutostart(1);
        // A second activity reads the value stored by the first, so autostart survives a restart.
        Main restarted = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(1, bridgeOf(restarted).GetAutostart());
        bridge.SetAutostart(0);
        assertEquals(0, bridge.GetAutostart());
    }

    @Test
    public void storedValuesAreSetReadAndDeleted() {
        assertEquals("", bridge.GetStoredKeyValue("channel"));
        // 0 means success here; a missing key reads back as an empty string.
        assertEquals(0, bridge.SetStoredKeyValue("channel", "12"));
        assertEquals("12", bridge.GetStoredKeyValue("channel"));
        assertEquals(0, bridge.DeleteStoredKeyValue("channel"));
        assertEquals("", bridge.GetStoredKeyValue("channel"));
    }

    @Test
    public void volumeIsSetInPercentAndMuteRestoresIt() {
        bridge.SetVolume(60);
        assertEquals(60, bridge.GetVolume());
        // The second mute must keep the 60 saved by the first, or unmuting would restore 0.
        bridge.SetMute(1);
        bridge.SetMute(1);
        assertEquals(1, bridge.GetMute());
        assertEquals(0, bridge.GetVolume());
        bridge.SetMute(0);
        assertEquals(0, bridge.GetMute());
        assertEquals(60, bridge.GetVolume());
        bridge.SetMute(1);
        // Setting a volume while muted also ends the mute.
        bridge.SetVolume(20);
        assertEquals(0, bridge.GetMute());
        assertEquals(20, bridge.GetVolume());
    }

    @Test
    public void storagePermissionsAreCheckedAndRequested() {
        // Stays 0 until both permissions are granted; granting write alone still gives 0.
        assertEquals(0, bridge.CheckExternalStoragePermissions());
        bridge.RequestExternalStoragePermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 1 is the one MainTest feeds back through onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        shadowOf(main).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, bridge.CheckExternalStoragePermissions());
        shadowOf(main).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(1, bridge.CheckExternalStoragePermissions());
    }

    @Test
    public void filesAreWrittenReadListedAndRemovedInTheAppDir() {
        assertEquals(1, bridge.DirectoryCreate(0, "/epg"));
        assertEquals(1, bridge.IsDirectory(0, "/epg"));
        assertEquals(1, bridge.FileWrite(0, "/epg/today.json", base64("{\"ch\":1}")));
        assertEquals(1, bridge.FileExists(0, "/epg/today.json"));
        assertEquals(1, bridge.IsFile(0, "/epg/today.json"));
        // 8 is the byte length of the decoded text {"ch":1}, so the file holds the decoded bytes,
        // not the Base64.
        assertEquals(8, bridge.FileLength(0, "/epg/today.json"));
        assertEquals(base64("{\"ch\":1}"), bridge.FileRead(0, "/epg/today.json"));
        // With base 0, a leading-slash name resolves under getExternalFilesDir.
        assertEquals(new File(main.getExternalFilesDir(null), "epg/today.json").getAbsolutePath(),
                bridge.FileGetAbsolutePath(0, "/epg/today.json"));
        assertEquals(1, bridge.FileRename(0, "/epg/today.json", "/epg/old.json"));
        // Lists bare file names; with one file no separator appears.
        assertEquals("old.json", bridge.FileList(0, "/epg"));
        assertEquals(1, bridge.FileCanRead(0, "/epg/old.json"));
        assertEquals(1, bridge.FileSetExecutable(0, "/epg/old.json", 1));
        assertEquals(1, bridge.FileCanExecute(0, "/epg/old.json"));
        assertEquals(1, bridge.FileSetReadable(0, "/epg/old.json", 1));
        assertEquals(1, bridge.FileSetWritable(0, "/epg/old.json", 1));
        assertEquals(1, bridge.FileCanWrite(0, "/epg/old.json"));
        assertEquals(1, bridge.FileSetReadOnly(0, "/epg/old.json"));
        assertTrue(bridge.FileGetTotalSpace(0, "/epg") > 0 && bridge.FileGetUsableSpace(0, "/epg") > 0);
        assertEquals(1, bridge.FileDelete(0, "/epg/old.json"));
        assertEquals(0, bridge.FileExists(0, "/epg/old.json"));
        assertEquals("{error}", bridge.FileRead(0, "/epg/old.json"));

        // Base 1 resolves names under the external storage root instead of the app directory.
        assertEquals(1, bridge.FileWrite(1, "/shared.txt", base64("x")));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "shared.txt").isFile());
    }

    @Test
    public void namesThatLeaveTheBaseAreRefused() {
        // Each path whose .. segments climb above the base is refused, for base 0 and base 1 and
        // for either name of a rename.
        assertEquals(-1, bridge.FileWrite(0, "/../escaped.txt", base64("x")));
        assertEquals(-1, bridge.FileExists(0, "/../../etc/passwd"));
        assertEquals("{error}", bridge.FileRead(1, "/../etc/passwd"));
        assertEquals("{error}", bridge.FileList(0, "/.."));
        assertEquals(-1, bridge.FileRename(0, "/a", "/../a"));
        // The refused write left no file one level up.
        assertFalse(new File(main.getExternalFilesDir(null).getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void packageIsInstalledThroughTheFileProvider() {
        File filesDir = main.getExternalFilesDir(null);
        // Puts external storage at the parent of the app files directory, matching the layout on a
        // device.
        ShadowEnvironment.setExternalStorageDirectory(filesDir.getParentFile().toPath()); // as on a device
        assertEquals(1, bridge.FileWrite(0, "/update.apk", base64("apk")));
        assertEquals(1, bridge.FileInstall(0, "/update.apk"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A content URI from the provider authority, not a file URI, with read permission granted
        // to the activity that opens it.
        assertEquals("com.brivetor.startv.provider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/update.apk"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Install also refuses a path outside the base.
        assertEquals(-1, bridge.FileInstall(0, "/../update.apk"));
    }
}
