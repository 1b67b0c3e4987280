package com.velraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velraria.lib.aes.GetPassword;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TCPHelperTest {
    private final TCPHelper tcp = TCPHelper.getInstance();
    private DeviceStandIn device;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn("127.0.0.3", "tcp-device", "tcp-password", "tcp-key", "lamp", "18:fe:34:00:00:03").start();
        GetPassword.getMap().put("tcp-device", "tcp-password");
    }

    @After
    public void tearDown() throws Exception {
        tcp.closeTCPServer();
        device.close();
    }

    @Test
    public void loginThenHeartbeatDataAndRawData() throws Exception {
        Got<JsonObject> login = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", login);
        assertEquals(0, login.await().get("code").getAsInt());
        assertTrue(tcp.isTCPConnected());

        Got<JsonObject> again = new Got<>();
        tcp.tcpSendLogin(again);
        assertEquals(0, again.await().get("code").getAsInt());

        Got<JsonObject> heart = new Got<>();
        tcp.tcpSendHeart(heart);
        assertTrue(heart.await().get("ts").getAsLong() > 0);

        JsonObject command = new JsonObject();
        command.addProperty("power", "on");
        Got<JsonObject> data = new Got<>();
        tcp.tcpSendData(command, data);
        assertEquals(command, data.await());

        Got<byte[]> raw = new Got<>();
        tcp.tcpSendData(new byte[]{1, 2, 3}, raw);
        assertArrayEquals(new byte[]{1, 2, 3}, raw.await());

        tcp.closeTCPServer();
        assertFalse(tcp.isTCPConnected());
    }

    @Test
    public void loginWithAnotherPasswordIsRefused() throws Exception {
        Got<JsonObject> login = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "another-password", login);
        assertNotEquals(0, login.await().get("code").getAsInt());
    }

    @Test
    public void heartbeatRunsByItselfOnEveryConnection() throws Exception {
        Got<JsonObject> first = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", first);
        first.await();
        tcp.closeTCPServer();
        Got<JsonObject> second = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", second);
        second.await();

        for (int i = 0; i < 100 && device.heartbeats == 0; i++) {
            Thread.sleep(250);
        }
        assertTrue(device.heartbeats > 0);
    }
}
