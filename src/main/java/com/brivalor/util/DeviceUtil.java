/*
 * Reads the telephony device id or the Wi-Fi MAC address and returns it hashed with SHA-1 or MD5
 * through StringUtil. A SecurityException, which the platform raises when the needed permission is
 * absent, is logged as a warning and makes the result null. Other exceptions are not caught and
 * reach the caller.
 */
package com.brivalor.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public abstract class DeviceUtil {
    public static final String getDeviceIdSha1(Context context) {
        String deviceIdSha1;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            deviceIdSha1 = StringUtil.hashSha1(deviceId);
        } catch (SecurityException e) {
            Log.w("DeviceUtil", "Missing permission for getDeviceIdSha1()");
            deviceIdSha1 = null;
        }

        return deviceIdSha1;
    }


    public static final String getDeviceIdMd5(Context context) {
        String deviceIdMd5;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            deviceIdMd5 = StringUtil.hashMd5(deviceId);
        } catch (SecurityException e) {
            Log.w("DeviceUtil", "Missing permission for getDeviceIdMd5()");
            deviceIdMd5 = null;
        }

        return deviceIdMd5;
    }


    public static String getMacAddressSha1(Context context) {
        String macAddressSha1;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The address is taken from the current Wi-Fi connection info. The warning below names
            // getMacAddress rather than this method.
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            macAddressSha1 = StringUtil.hashSha1(macAddress);

        } catch (SecurityException e) {
            Log.w("DeviceUtil", "Missing permission for getMacAddress()");
            macAddressSha1 = null;
        }

        return macAddressSha1;
    }
}
