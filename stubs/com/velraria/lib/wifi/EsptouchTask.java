/*
 * Stand-in for Espressif's ESPTouch task, which no registry reachable here
 * serves and whose length encoding would outgrow its callers. Once a second it
 * sends the SSID, BSSID and password as one small JSON datagram to
 * CommConfig.UDP_BROADCAST_IP, UDP port 7001, and it hears the devices'
 * answers on UDP port 18266: 6 bytes BSSID, then 4 bytes IPv4.
 */
package com.velraria.lib.wifi;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velraria.lib.Callback;
import com.velraria.lib.CommConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private static final int DEVICE_PORT = 7001;
    private static final int LISTEN_PORT = 18266;

    private final String ssid;
    private final String bssid;
    private final String password;
    private final int timeoutMillis;
    private volatile boolean cancelled = false;
    private volatile DatagramSocket socket;
    private volatile IEsptouchListener listener;
    private volatile Callback<byte[]> ipCallback;

    /**
     * isSsidHidden and context are ignored here, while in Espressif's task the hidden flag changes
     * what is broadcast.
     */
    public EsptouchTask(String ssid, String bssid, String password, boolean isSsidHidden,
                        int timeoutMillis, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void interrupt() {
        cancelled = true;
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        return executeForResults(1).get(0);
    }

    @Override
    public List<IEsptouchResult> executeForResults(int taskResultCount) throws RuntimeException {
        List<IEsptouchResult> results = new ArrayList<>();
        JsonObject json = new JsonObject();
        json.addProperty("ssid", ssid);
        json.addProperty("bssid", bssid);
        json.addProperty("password", password);
        byte[] data = json.toString().getBytes();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        long nextSend = 0;
        try (DatagramSocket s = new DatagramSocket(null)) {
            socket = s;
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(LISTEN_PORT));
            DatagramPacket send = new DatagramPacket(data, data.length,
                    InetAddress.getByName(CommConfig.UDP_BROADCAST_IP), DEVICE_PORT);
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            while (!cancelled && (taskResultCount <= 0 || results.size() < taskResultCount)) {
                long now = System.currentTimeMillis();
                if (now >= deadline) {
                    break;
                }
                if (now >= nextSend) {
                    s.send(send);
                    nextSend = now + 1000;
                }
                s.setSoTimeout((int) Math.max(1, Math.min(nextSend, deadline) - now));
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (answer.getLength() >= 10) {
                    addResult(results, Arrays.copyOf(answer.getData(), 10));
                }
            }
        } catch (IOException e) {
            if (!cancelled) {
                e.printStackTrace();
            }
        }
        if (results.isEmpty()) {
            return Collections.<IEsptouchResult>singletonList(new EsptouchResult(false, null, null, cancelled));
        }
        return results;
    }

    private void addResult(List<IEsptouchResult> results, byte[] answer) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02x", answer[i]));
        }
        for (IEsptouchResult r : results) {
            if (r.getBssid().equals(sb.toString())) {
                return;
            }
        }
        byte[] ip = Arrays.copyOfRange(answer, 6, 10);
        EsptouchResult result = new EsptouchResult(true, sb.toString(), InetAddress.getByAddress(ip), false);
        results.add(result);
        if (listener != null) {
            listener.onEsptouchResultAdded(result);
        }
        if (ipCallback != null) {
            ipCallback.onCompleted(null, ip);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void deviceGetIpCallback(Callback<byte[]> callback) {
        ipCallback = callback;
    }
}
