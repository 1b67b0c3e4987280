package com.velraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.velraria.lib.aes.GetPassword;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
        // A second login on the connection that is already open must also answer code 0.
        tcp.tcpSendLogin(again);
        assertEquals(0, again.await().get("code").getAsInt());

        Got<JsonObject> heart = new Got<>();
        tcp.tcpSendHeart(heart);
        // The only check on the heartbeat answer is that its ts is positive.
        assertTrue(heart.await().get("ts").getAsLong() > 0);

        JsonObject command = new JsonObject();
        command.addProperty("power", "on");
        Got<JsonObject> data = new Got<>();
        tcp.tcpSendData(command, data);
        // The device's answer must equal the command that was sent, field for field.
        assertEquals(command, data.await());

        JsonObject large = new JsonObject();
        large.addProperty("scene", "a".repeat(3000)); // its answer takes more than one read
        Got<JsonObject> largeData = new Got<>();
        tcp.tcpSendData(large, largeData);
        assertEquals(large, largeData.await());

        Got<byte[]> raw = new Got<>();
        // The byte[] overload answers through a Got<byte[]> and must return the same three bytes.
        tcp.tcpSendData(new byte[]{1, 2, 3}, raw);
        assertArrayEquals(new byte[]{1, 2, 3}, raw.await());

        tcp.closeTCPServer();
        // isTCPConnected must be false right after closeTCPServer returns, with no waiting.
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
        // This time is taken after a close, a reopen and an extra login. The first heartbeat the
        // device counts must come more than 12 seconds later, so none of those steps may start a
        // heartbeat timer of its own that fires sooner.
        long loggedIn = System.currentTimeMillis();
        Got<JsonObject> again = new Got<>();
        tcp.tcpSendLogin(again);
        again.await();

        for (int i = 0; i < 100 && device.heartbeats == 0; i++) {
            Thread.sleep(250);
        }
        assertTrue(device.heartbeats > 0);
        assertTrue("one heartbeat clock, not one a login", System.currentTimeMillis() - loggedIn > 12000);
    }

    @Test
    public void openingAgainLogsInAfresh() throws Exception {
        Got<JsonObject> first = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", first);
        first.await();
        Got<JsonObject> second = new Got<>();
        // The second open comes without a close in between and must still log in and answer code
        // 0.
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", second);
        assertEquals(0, second.await().get("code").getAsInt());
    }

    @Test
    public void anUnreachableOrResetDeviceLeavesItDisconnected() throws Exception {
        tcp.openTCPServer("127.0.0.6", "tcp-device", "tcp-password", new Got<>());
        awaitDisconnected(8);

        try (ServerSocket resetting = new ServerSocket(12518, 1, InetAddress.getByName("127.0.0.6"))) {
            tcp.openTCPServer("127.0.0.6", "tcp-device", "tcp-password", new Got<>());
            Socket socket = resetting.accept();
            // Waits for the first byte the helper sends, so the reset hits a connection that is
            // already in use.
            socket.getInputStream().read();
            // Linger on with 0 seconds makes close send a TCP RST instead of a normal FIN, so the
            // helper sees a reset rather than an orderly end.
            socket.setSoLinger(true, 0);
            socket.close();
            awaitDisconnected(8);
        }
    }

    @Test
    public void aConnectionOpenedAfterAHeartbeatTimeoutStays() throws Exception {
        device.silent = true;
        Got<JsonObject> first = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", first);
        // The login must still be answered, or await would fail. After that, the helper must drop
        // the unanswering connection by itself within 45 seconds.
        first.await();
        awaitDisconnected(45);

        device.silent = false;
        Got<JsonObject> second = new Got<>();
        tcp.openTCPServer("127.0.0.3", "tcp-device", "tcp-password", second);
        second.await();
        // Three seconds after the new login, a timeout left over from the first connection must
        // not have closed this one.
        Thread.sleep(3000);
        assertTrue(tcp.isTCPConnected());
    }

    /**
     * Polls every 250 ms, seconds*4 times, so 8 gives 32 polls over about 8 seconds; it stops
     * early once disconnected and asserts at the end.
     */
    private void awaitDisconnected(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 4 && tcp.isTCPConnected(); i++) {
            Thread.sleep(250);
        }
        assertFalse(tcp.isTCPConnected());
    }
}
