/*
 * Robolectric tests that pin the behaviour of DeviceInfoUtil: network type labels, phone number,
 * hashed identifiers and MAC address lookup. setUp clears the static address cache and the saved
 * file, so each test must get the address from the shadowed WifiManager or from a file written
 * earlier in the same test. Tests then change the device address to show which source a later call
 * used. Two tests wait on background work with a deadline.
 */
package com.pridalio.android.analytics.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoUtilTest
{
    private Context context;
    private WifiManager wifiManager;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Clears the cached address by reflection and then deletes the saved file; otherwise a
        // value left by an earlier test would be returned and neither the device nor the file
        // would be read.
        ReflectionHelpers.setStaticField(DeviceInfoUtil.class, "mMacAddress", null);
        deviceFile().delete();
    }

    private File deviceFile()
    {
        return context.getFileStreamPath("device_info.ta");
    }

    private void setDeviceMac(String mac)
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @Test
    public void encryptByteArrayTo20CharsFoldsSha1()
    {
        // Pins the 20-character result for a fixed input, so any change in hashing or encoding
        // fails here.
        assertEquals("8ce84666856a1dba62a3", DeviceInfoUtil.encryptByteArrayTo20Chars("abc".getBytes()));
    }

    @Test
    public void getNetworkTypeNamesActiveNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        String[] expected = {"3g", "wifi", "ETHERNET"};
        for (int i = 0; i < types.length; i++)
        {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED);
            // Every info gets the type name ETHERNET, but mobile and Wi-Fi still map to fixed
            // labels, so only the third case shows the name passed through.
            ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
            shadowOf(manager).setActiveNetworkInfo(info);
            assertEquals(expected[i], DeviceInfoUtil.getNetworkType(context));
        }
        // With no active network the result is the label unknown, not null.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("unknown", DeviceInfoUtil.getNetworkType(context));
    }

    @Test
    public void getPhoneNumberReadsLine1OrGivesNullWithoutPermission()
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+821012345678");
        assertEquals("+821012345678", DeviceInfoUtil.getPhoneNumber(context));

        // Without the phone-state permission the call gives null instead of throwing.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertNull(DeviceInfoUtil.getPhoneNumber(context));
    }

    @Test
    public void getMacAddressReadsDeviceThenSavedFile() throws Exception
    {
        setDeviceMac("0a-1b-2c-3d-4e-5f");
        // Dashes in the device address come back as colons: lower case by default, upper case when
        // the flag is true.
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtil.getMacAddress(context));
        assertEquals("0A:1B:2C:3D:4E:5F", DeviceInfoUtil.getMacAddress(context, true));
        String stored = new String(Files.readAllBytes(deviceFile().toPath()), "UTF-8");
        // The saved file must not hold the address as plain text in either case.
        assertFalse(stored.toLowerCase().contains("0a:1b:2c:3d:4e:5f"));

        // With the cache cleared and the device address changed, only the saved file can still
        // give the first address.
        ReflectionHelpers.setStaticField(DeviceInfoUtil.class, "mMacAddress", null);
        setDeviceMac("66:77:88:99:aa:bb");
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtil.getMacAddress(context));
    }

    @Test
    public void getUdidAndEncryptMacAddressHashTheAddress()
    {
        setDeviceMac("0a:1b:2c:3d:4e:5f");
        // Each identifier is the hash of the formatted address: upper case for true, lower case
        // for false.
        assertEquals(DeviceInfoUtil.encryptByteArrayTo20Chars("0A:1B:2C:3D:4E:5F".getBytes()), DeviceInfoUtil.getUdid(context, true));
        assertEquals(DeviceInfoUtil.encryptByteArrayTo20Chars("0a:1b:2c:3d:4e:5f".getBytes()), DeviceInfoUtil.getEncryptMacAddress(context, false));
    }

    @Test
    public void missingWifiPermissionReachesCaller() throws Exception
    {
        // Denies Wi-Fi state access: the direct lookup lets SecurityException through, while
        // getUdid returns null.
        shadowOf(wifiManager).setAccessWifiStatePermission(false);
        try
        {
            DeviceInfoUtil.getMacAddress(context);
            fail("SecurityException expected");
        } catch (SecurityException expected)
        {
        }
        assertNull(DeviceInfoUtil.getUdid(context, false));

        // On the background thread the exception must not go uncaught and end the process.
        final Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try
        {
            DeviceInfoUtil.loadMacAddressFromDevice(context);
            // Gives the background lookup time to fail while the recording handler is installed,
            // and nothing may reach it.
            Thread.sleep(1000);
        } finally
        {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(uncaught[0]);
    }

    @Test
    public void loadMacAddressFromDeviceSavesFileInBackground() throws Exception
    {
        setDeviceMac("0a:1b:2c:3d:4e:5f");
        DeviceInfoUtil.loadMacAddressFromDevice(context);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for at most ten seconds, until the background load has stored an
        // address.
        while (DeviceInfoUtil.getStringFromFile(context) == null && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
        }
        // Once the device address changes, getting the first address shows that it came from what
        // the background load stored.
        setDeviceMac("66:77:88:99:aa:bb");
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtil.getMacAddress(context));
    }

    @Test
    public void badFileOrBadDeviceAddressFallsBack() throws Exception
    {
        // A file that holds no ciphertext: the device is read again.
        FileOutputStream out = context.openFileOutput("device_info.ta", Context.MODE_PRIVATE);
        // Content that is not ciphertext must not be returned, so the lookup reads the device
        // instead.
        out.write("not a ciphertext".getBytes());
        out.close();
        setDeviceMac("0a:1b:2c:3d:4e:5f");
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtil.getMacAddress(context));

        // Wi-Fi on and an address in no valid form: null, and no file.
        setUp();
        wifiManager.setWifiEnabled(true);
        // Twelve hex digits without separators count as an invalid form, so nothing is returned or
        // saved.
        setDeviceMac("001122334455");
        assertNull(DeviceInfoUtil.getMacAddress(context));
        assertNull(DeviceInfoUtil.getEncryptMacAddress(context, false));
        assertFalse(deviceFile().exists());
    }

    @Test
    public void wifiOffIsSwitchedOnUntilAddressAppears() throws Exception
    {
        wifiManager.setWifiEnabled(false);
        setDeviceMac("");
        // Plays the device side: the address appears only after the code under test switches Wi-Fi
        // on, or after five seconds.
        Thread device = new Thread() {
            public void run() {
                long deadline = System.currentTimeMillis() + 5000;
                while (!wifiManager.isWifiEnabled() && System.currentTimeMillis() < deadline)
                {
                    Thread.yield();
                }
                setDeviceMac("0a:1b:2c:3d:4e:5f");
            }
        };
        device.start();
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtil.getMacAddress(context));
        device.join(1000);
        assertTrue(deviceFile().exists());
        // After getting and saving the address, the lookup must switch Wi-Fi back off.
        assertFalse(wifiManager.isWifiEnabled());
    }
}
