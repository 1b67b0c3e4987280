package com.velraria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velraria.lib.aes.DevicexxMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UDPHelperTest {
    static {
        CommConfig.UDP_BROADCAST_IP = "127.255.255.255";
    }

    private final UDPHelper udp = UDPHelper.getInstance();
    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn("127.0.0.2", "udp-device", "udp-password", "udp-key", "lamp", "18:fe:34:00:00:02").start();
        udp.openUDPServer();
        Thread.sleep(300);
    }

    @After
    public void tearDown() throws Exception {
        udp.closeUDPServer();
        device.close();
    }

    @Test
    public void discoverFindsTheDeviceUntilTheServerCloses() throws Exception {
        assertTrue(udp.isUDPConnect());
        Got<JsonObject> found = new Got<>();
        udp.discoverDevice(found);

        JsonObject result = found.await();
        // The discovery answer must carry the device's id and product and the host it answered
        // from.
        assertEquals("udp-device", result.get("deviceId").getAsString());
        assertEquals("lamp", result.get("productId").getAsString());
        assertEquals("127.0.0.2", result.get("deviceHost").getAsString());

        udp.closeUDPServer();
        // After close, isUDPConnect must be false at once.
        assertFalse(udp.isUDPConnect());
    }

    @Test
    public void apLinkGetsTheLinkThenTheNetwork() throws Exception {
        // An empty SSID must be refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> udp.APLink("", "secret", new Got<>()));
        Got<JsonObject> linked = new Got<>();
        Got<JsonObject> joined = new Got<>();
        // networkSuccess is registered before APLink, so the joined callback is in place by the
        // time the device reports that it joined.
        udp.networkSuccess(joined);
        udp.APLink("home", "secret", linked);

        assertEquals("home", linked.await().get("ssid").getAsString());
        assertEquals("udp-device", joined.await().get("deviceId").getAsString());
    }

    @Test
    public void bindDeviceGetsItsCredentials() throws Exception {
        Got<JsonObject> found = new Got<>();
        udp.discoverDevice(found);
        JsonObject device = found.await();
        Got<JsonObject> bound = new Got<>();
        // Binds using the host and port that discovery reported, not fixed values.
        udp.bindDevice(device.get("deviceHost").getAsString(), device.get("devicePort").getAsInt(), bound);

        JsonObject result = bound.await();
        assertEquals("udp-password", result.get("password").getAsString());
        assertEquals("udp-key", result.get("accessKey").getAsString());
        assertTrue(result.get("ts").getAsLong() > 0);
    }

    @Test
    public void aBodyThatIsNoJsonIsSkippedAndOneWithTheSeparatorKept() throws Exception {
        Got<JsonObject> joined = new Got<>();
        udp.networkSuccess(joined);
        try (DatagramSocket sender = new DatagramSocket()) {
            // The first body is not JSON and must be skipped without ending reception. The second
            // holds ## inside a value, which must come through intact.
            for (String body : new String[]{"not json", "{\"deviceId\":\"a##b\"}"}) {
                // Each datagram is a header built for command 3003 with the body's length,
                // followed by the plain body bytes; with ASCII bodies, length() equals the byte
                // count.
                byte[] data = DevicexxMessage.byteMerger(DevicexxMessage.messageHeadBuilder(1, 3003, 0, 0, 0, body.length()), body.getBytes());
                sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 12517));
            }
        }
        assertEquals("a##b", joined.await().get("deviceId").getAsString());
    }

    @Test
    public void openingTwiceKeepsTheServerAndABusyPortLeavesItClosed() throws Exception {
        // setUp has already opened the server, so this second open must leave it running.
        udp.openUDPServer();
        assertTrue(udp.isUDPConnect());
        udp.closeUDPServer();
        Thread.sleep(300); // the port is free once the receiving thread has ended

        // Holding 12517 makes the helper's bind fail, so it must end up closed within about 2
        // seconds (40 polls of 50 ms).
        try (DatagramSocket busy = new DatagramSocket(12517)) {
            udp.openUDPServer();
            for (int i = 0; i < 40 && udp.isUDPConnect(); i++) {
                Thread.sleep(50);
            }
            assertFalse(udp.isUDPConnect());
        }
    }
}
