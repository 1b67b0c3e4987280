/*
 * Stand-in for one device (a device is not rebuilt): a plain program on one
 * loopback address that answers the library as a device would.
 * UDP 12476: discover 2004 -> 3004, AP link 2001 -> 3001 then 3003, bind 2005 -> 3005.
 * UDP 7001: the SmartConfig stand-in's JSON -> BSSID and IPv4 to port 18266, then 3002.
 * TCP 12518: login 2101 -> 3101, heartbeat 2102 -> 3102, data 2103 -> 3103 (echo).
 * UDP answers go to the sender's address, port 12517. Kept out of the library jar.
 * Run: mvn -q compile exec:java -Dexec.mainClass=standin.DeviceStandIn
 *      -Dexec.args="host deviceId password accessKey productId bssid"
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velraria.lib.EncryptionTool;
import com.velraria.lib.aes.AESMessage;
import com.velraria.lib.bean.PushHead;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import struct.JavaStruct;
import struct.StructException;

public class DeviceStandIn implements Closeable {
    private static final int MAGIC_NUMBER = 0xaa33cc55;
    private static final int UDP_PORT = 12476;
    private static final int APP_UDP_PORT = 12517;
    private static final int TCP_PORT = 12518;
    private static final int SMART_PORT = 7001;
    private static final int SMART_ANSWER_PORT = 18266;

    private final String host;
    private final String deviceId;
    private final String password;
    private final String accessKey;
    private final String productId;
    private final String bssid;
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private DatagramSocket own;
    /** heartbeats heard so far */
    public volatile int heartbeats = 0;
    /** when set, heartbeats go unanswered */
    public volatile boolean silent = false;

    interface Task {
        void run() throws Exception;
    }

    public DeviceStandIn(String host, String deviceId, String password, String accessKey, String productId, String bssid) {
        this.host = host;
        this.deviceId = deviceId;
        this.password = password;
        this.accessKey = accessKey;
        this.productId = productId;
        this.bssid = bssid;
    }

    public static void main(String[] args) throws Exception {
        new DeviceStandIn(arg(args, 0, "127.0.0.1"), arg(args, 1, "device1"), arg(args, 2, "devicePassword1"),
                arg(args, 3, "deviceKey1"), arg(args, 4, "product1"), arg(args, 5, "18:fe:34:00:00:01")).start();
        System.out.println("device stand-in on " + arg(args, 0, "127.0.0.1"));
        Thread.currentThread().join();
    }

    static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }

    public DeviceStandIn start() throws IOException {
        own = udp(new InetSocketAddress(host, UDP_PORT));
        DatagramSocket broadcasts = udp(new InetSocketAddress(UDP_PORT));
        DatagramSocket smart = udp(new InetSocketAddress(SMART_PORT));
        ServerSocket tcp = new ServerSocket();
        sockets.add(tcp);
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, TCP_PORT));
        loop(() -> onUdp(own));
        loop(() -> onUdp(broadcasts));
        loop(() -> onSmartConfig(smart));
        loop(() -> {
            Socket socket = tcp.accept();
            sockets.add(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            loop(() -> onTcp(in, socket.getOutputStream()));
        });
        return this;
    }

    @Override
    public void close() throws IOException {
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    private DatagramSocket udp(InetSocketAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        sockets.add(socket);
        socket.setReuseAddress(true);
        socket.bind(address);
        return socket;
    }

    /** runs the task over and over on its own thread until its socket closes */
    private static void loop(Task task) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    task.run();
                } catch (IOException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void onUdp(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        PushHead head = head(data);
        JsonObject request = json(Arrays.copyOfRange(data, 28, data.length));
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", deviceId);
        if (head.cmdid == 2004) {
            answer.addProperty("productId", productId);
        } else if (head.cmdid == 2001) {
            answer.add("ssid", request.get("ssid"));
            sendToApp(3001, answer, packet.getAddress());
            sendToApp(3003, answer, packet.getAddress()); // then it has joined that network
            return;
        } else if (head.cmdid == 2005) {
            answer.addProperty("password", password);
            answer.add("ts", request.get("ts"));
            answer.addProperty("accessKey", accessKey);
        } else {
            return;
        }
        sendToApp(head.cmdid + 1000, answer, packet.getAddress());
    }

    private void onSmartConfig(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        JsonObject request = json(Arrays.copyOf(packet.getData(), packet.getLength()));
        ByteBuffer answer = ByteBuffer.allocate(10);
        for (String part : bssid.split(":")) {
            answer.put((byte) Integer.parseInt(part, 16));
        }
        answer.put(InetAddress.getByName(host).getAddress());
        own.send(new DatagramPacket(answer.array(), 10, packet.getAddress(), SMART_ANSWER_PORT));
        JsonObject joined = new JsonObject();
        joined.addProperty("deviceId", deviceId);
        joined.add("ssid", request.get("ssid"));
        sendToApp(3002, joined, packet.getAddress());
    }

    private void onTcp(DataInputStream in, OutputStream out) throws Exception {
        byte[] header = new byte[28];
        in.readFully(header);
        PushHead head = head(header);
        byte[] body = new byte[head.bodylen];
        in.readFully(body);
        if (head.version == 2) {
            out.write(frame(2, 3103, body));
            return;
        }
        byte[] iv = Arrays.copyOf(body, 16);
        JsonObject request = json(AESMessage.decryptData(Arrays.copyOfRange(body, 16, body.length), key(iv), iv));
        JsonObject answer = request;
        if (head.cmdid == 2101) {
            answer = new JsonObject();
            String signature = EncryptionTool.md5String(deviceId + password + request.get("ts").getAsString());
            boolean ok = signature.equals(request.get("signature").getAsString());
            answer.addProperty("code", ok ? 0 : 1);
            if (!ok) {
                answer.addProperty("msg", "signature error");
            }
        } else if (head.cmdid == 2102) {
            heartbeats++;
            if (silent) {
                return;
            }
            answer = new JsonObject();
            answer.addProperty("ts", System.currentTimeMillis() / 1000);
        } else if (head.cmdid != 2103) {
            return;
        }
        iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = AESMessage.encryptData(answer.toString().getBytes(StandardCharsets.UTF_8), key(iv), iv);
        ByteBuffer answerBody = ByteBuffer.allocate(16 + encrypted.length).put(iv).put(encrypted);
        out.write(frame(3, head.cmdid + 1000, answerBody.array()));
    }

    private void sendToApp(int cmdid, JsonObject body, InetAddress app) throws Exception {
        byte[] data = frame(1, cmdid, body.toString().getBytes(StandardCharsets.UTF_8));
        own.send(new DatagramPacket(data, data.length, app, APP_UDP_PORT));
    }

    private byte[] key(byte[] iv) {
        byte[] id = deviceId.getBytes();
        byte[] pw = password.getBytes();
        return EncryptionTool.md5(ByteBuffer.allocate(16 + id.length + pw.length).put(iv).put(id).put(pw).array());
    }

    private static PushHead head(byte[] data) throws StructException {
        PushHead head = new PushHead();
        JavaStruct.unpack(head, Arrays.copyOf(data, 28));
        if (head.magicnum != MAGIC_NUMBER || (data.length > 28 && head.bodylen != data.length - 28)) {
            throw new IllegalArgumentException("bad header");
        }
        return head;
    }

    private static byte[] frame(int version, int cmdid, byte[] body) throws StructException {
        PushHead head = new PushHead();
        head.magicnum = MAGIC_NUMBER;
        head.version = version;
        head.cmdid = cmdid;
        head.bodylen = body.length;
        return ByteBuffer.allocate(28 + body.length).put(JavaStruct.pack(head)).put(body).array();
    }

    private static JsonObject json(byte[] data) {
        return JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
