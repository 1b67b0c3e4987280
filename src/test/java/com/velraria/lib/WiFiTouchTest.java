package com.velraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.velraria.lib.wifi.Esptouch1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WiFiTouchTest {
    static {
        CommConfig.UDP_BROADCAST_IP = "127.255.255.255";
    }

    private static final byte[] DEVICE_IP = {127, 0, 0, 4};
    private final Context context = RuntimeEnvironment.getApplication();
    private final WiFiTouch touch = WiFiTouch.getInstance();
    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn("127.0.0.4", "smart-device", "smart-password", "smart-key", "lamp", "18:fe:34:00:00:04").start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("18:fe:34:aa:bb:cc");
        // From here on, the shadowed WifiManager reports SSID home with this BSSID to whatever
        // reads the connection info.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        touch.stop();
        UDPHelper.getInstance().closeUDPServer();
        device.close();
    }

    @Test
    public void smartConfigReportsTheDeviceIpAndItsJoining() throws Exception {
        UDPHelper udp = UDPHelper.getInstance();
        udp.openUDPServer();
        Got<JsonObject> joined = new Got<>();
        udp.receiveSmartLink(joined);
        Got<byte[]> ip = new Got<>();

        touch.start("home", "secret", context, 10);
        touch.deviceGetIpCallback(ip);

        assertArrayEquals(DEVICE_IP, ip.await());
        assertEquals("smart-device", joined.await().get("deviceId").getAsString());
        // isRunning must stay true after the device has reported; only stop turns it false.
        assertTrue(touch.isRunning());
        touch.stop();
        assertFalse(touch.isRunning());
    }

    @Test
    public void startWithoutTheApsBssidDoesNotRun() {
        // The phone is on home, not another-network, so start has no BSSID to use and must not
        // run.
        touch.start("another-network", "secret", context, 10);
        assertFalse(touch.isRunning());
    }

    @Test
    public void startsThatTakeTheBssidReportTheDeviceIp() throws Exception {
        Esptouch1 withBssid = new Esptouch1();
        Got<byte[]> ip = new Got<>();
        assertTrue(withBssid.start("home", "18:fe:34:aa:bb:cc", "secret", context, 10));
        withBssid.deviceGetIpCallback(ip);
        assertArrayEquals(DEVICE_IP, ip.await());
        withBssid.stop();

        Esptouch1 visible = new Esptouch1();
        Got<byte[]> visibleIp = new Got<>();
        // The overload that takes an extra boolean, here false, must also start and report the IP.
        assertTrue(visible.start("home", "18:fe:34:aa:bb:cc", false, "secret", context, 10));
        visible.deviceGetIpCallback(visibleIp);
        assertArrayEquals(DEVICE_IP, visibleIp.await());
        visible.stop();
    }

    @Test
    public void startsAgainAfterStopOrTimeout() throws Exception {
        Esptouch1 again = new Esptouch1();
        assertTrue(again.start("home", "18:fe:34:aa:bb:cc", "secret", context, 10));
        again.stop();
        // The test expects this run, started with 1, to have timed out during the 2-second sleep,
        // after which start must succeed again and deliver the IP.
        assertTrue(again.start("home", "18:fe:34:aa:bb:cc", "secret", context, 1));
        Thread.sleep(2000);
        assertTrue(again.start("home", "18:fe:34:aa:bb:cc", "secret", context, 10));
        Got<byte[]> ip = new Got<>();
        again.deviceGetIpCallback(ip);
        assertArrayEquals(DEVICE_IP, ip.await());
        again.stop();
    }
}
