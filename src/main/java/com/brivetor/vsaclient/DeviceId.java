/*
 * Derives a per-installation device UUID once per process and stores it in the private
 * "device_id.xml" preferences, so later launches read back the same value. The constructor fills
 * the shared static field that getUuidFormatted reads, so construct an instance before calling it.
 * getNetworkMac returns wlan0's hardware address, else eth0's.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

class DeviceId {
    protected static volatile UUID deviceUuid = null;

    public DeviceId(Context context) {
        // Double-checked locking on the volatile field means only the first constructor call per
        // process reads preferences; later calls skip the lock.
        if (deviceUuid == null) {
            synchronized (DeviceId.class) {
                if (deviceUuid == null) {
                    final SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        try {
                            // A name-based UUID from the ANDROID_ID bytes is used unless the id is
                            // null or equals the one excluded constant; then a random UUID is
                            // used.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                deviceUuid = UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // commit writes synchronously, so the value is stored before the
                        // constructor returns.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
        }
    }

    /**
     * A null name takes the first enumerated interface; returns "" when it has no hardware
     * address, none matches, or enumeration throws. Example: bytes 02 1A FF give "02:1A:FF".
     */
    private static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { }
        return "";
    }

    public String getUuidFormatted() {
        // Shows only the low 48 bits of the least significant half, as three 4-digit hex groups;
        // low bits 0x123456789ABC give "1234-5678-9ABC".
        long id = deviceUuid.getLeastSignificantBits();
        return  String.format("%04X", (id >> 32) & 0xffff) +
                "-" +
                String.format("%04X", (id >> 16) & 0xffff) +
                "-" +
                String.format("%04X", (id >> 0)  & 0xffff);
    }

    public String getNetworkMac() {
        String mac = getMacAddress("wlan0");
        return mac == ""? getMacAddress("eth0") : mac;
    }
}
