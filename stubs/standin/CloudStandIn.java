/*
 * Stand-in for the vendor's cloud (not rebuilt): a plain HTTP server on
 * 127.0.0.1, in memory, for the paths that UserManager posts to. Each call's
 * signature is checked over the body's plain fields plus accessKey and ts;
 * answers are {"code":0,"msg":"ok","data":...} or a non-zero code with a
 * message. SMS codes are printed instead of sent. Kept out of the library jar.
 * Run: mvn -q compile exec:java -Dexec.mainClass=standin.CloudStandIn
 *      -Dexec.args="port accessKey secret vendorId productId:productName ..."
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velraria.lib.EncryptionTool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CloudStandIn {
    private final HttpServer server;
    private final String accessKey;
    private final String secret;
    private final String vendorId;
    private final JsonArray products = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();        // mobile -> SMS code
    private final Map<String, Long> codeExpiry = new HashMap<>();     // mobile -> ms
    private final Map<String, JsonObject> users = new HashMap<>();    // mobile -> user
    private final Map<String, JsonObject> tokens = new HashMap<>();   // userToken -> user
    private final Map<String, Map<String, JsonObject>> devices = new HashMap<>(); // userId -> deviceId -> device

    public CloudStandIn(int port, String accessKey, String secret, String vendorId, String... products) throws IOException {
        this.accessKey = accessKey;
        this.secret = secret;
        this.vendorId = vendorId;
        for (String product : products) {
            JsonObject vo = new JsonObject();
            vo.addProperty("productId", product.substring(0, product.indexOf(':')));
            vo.addProperty("productName", product.substring(product.indexOf(':') + 1));
            this.products.add(vo);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String[] products = args.length > 4 ? Arrays.copyOfRange(args, 4, args.length) : new String[]{"product1:Lamp"};
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(DeviceStandIn.arg(args, 0, "8080")), DeviceStandIn.arg(args, 1, "accessKey1"),
                DeviceStandIn.arg(args, 2, "secret1"), DeviceStandIn.arg(args, 3, "vendor1"), products).start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + cloud.port() + "/");
    }

    public CloudStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** the last SMS code made for this mobile (what the SMS would carry) */
    public synchronized String messageCode(String mobile) {
        return codes.get(mobile);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, String> query = new TreeMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
            check(query, body);
            answer.add("data", route(exchange.getRequestURI().getPath().substring(1), body, query.get("ts")));
            answer.addProperty("code", 0);
            answer.addProperty("msg", "ok");
        } catch (RuntimeException e) {
            answer.addProperty("code", 1);
            answer.addProperty("msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** the signature as the library makes it: sorted key=value joined by &, then the secret, MD5 */
    private void check(Map<String, String> query, JsonObject body) {
        Map<String, String> signed = new TreeMap<>();
        signed.put("accessKey", query.get("accessKey"));
        signed.put("ts", query.get("ts"));
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (field.getValue().isJsonPrimitive()) {
                signed.put(field.getKey(), field.getValue().getAsString());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (!accessKey.equals(query.get("accessKey")) || !EncryptionTool.md5String(sb + secret).equals(query.get("signature"))) {
            throw new IllegalArgumentException("signature error");
        }
    }

    private JsonElement route(String path, JsonObject body, String ts) {
        switch (path) {
            case "user/messagecode":
                for (JsonElement mobile : body.getAsJsonArray("mobile")) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(mobile.getAsString(), code);
                    codeExpiry.put(mobile.getAsString(), System.currentTimeMillis() + body.get("time").getAsInt() * 60000L);
                    System.out.println("SMS to " + mobile.getAsString() + ": " + code);
                }
                return null;
            case "user/register": {
                String mobile = text(body, "mobile");
                useCode(mobile, text(body, "messageCode"));
                if (users.containsKey(mobile)) {
                    throw new IllegalArgumentException("user exists");
                }
                JsonObject user = new JsonObject();
                user.addProperty("userId", String.valueOf(users.size() + 1));
                user.addProperty("mobile", mobile);
                user.addProperty("username", mobile);
                user.addProperty("userCode", text(body, "userCode"));
                user.addProperty("vendorId", text(body, "vendorId"));
                user.addProperty("password", text(body, "password"));
                users.put(mobile, user);
                return user.get("userId");
            }
            case "user/token": {
                JsonObject user = users.get(text(body, "username"));
                if (user == null || !EncryptionTool.md5String(secret + text(user, "password") + ts).equals(text(body, "password"))) {
                    throw new IllegalArgumentException("wrong user name or password");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject data = new JsonObject();
                data.addProperty("userToken", token);
                data.add("userId", user.get("userId"));
                return data;
            }
            case "user/resetpassword": {
                JsonObject user = users.get(text(body, "mobile"));
                if (user == null) {
                    throw new IllegalArgumentException("no such user");
                }
                useCode(text(body, "mobile"), text(body, "messageCode"));
                user.add("password", body.get("password"));
                return null;
            }
            case "user/getinfo":
                return info(userById(text(body, "userId")));
            case "user/updatename": {
                JsonObject user = userById(text(body, "userId"));
                user.add("username", body.get("username"));
                return info(user);
            }
            case "product/getinfo": {
                if (!vendorId.equals(text(body, "vendorId"))) {
                    throw new IllegalArgumentException("no such vendor");
                }
                JsonObject data = new JsonObject();
                data.add("productVoList", products);
                return data;
            }
            case "user/binding": {
                JsonObject device = new JsonObject();
                device.add("deviceId", body.get("deviceId"));
                device.add("devicePassword", body.get("devicePassword"));
                device.add("deviceName", body.get("deviceId"));
                device.add("deviceAccessKey", body.get("deviceAccessKey"));
                device.add("deviceTs", body.get("deviceTs"));
                devicesOf(body).put(text(body, "deviceId"), device);
                return device.get("deviceId");
            }
            case "user/bindinglist":
            case "user/deploy": {
                JsonArray list = new JsonArray();
                for (JsonObject device : devicesOf(body).values()) {
                    JsonObject item = new JsonObject();
                    item.add("deviceId", device.get("deviceId"));
                    item.add("devicePassword", device.get("devicePassword"));
                    item.add("deviceName", device.get("deviceName"));
                    if (path.equals("user/deploy")) {
                        item.add("protocol", body.get("protocol"));
                    }
                    list.add(item);
                }
                return list;
            }
            case "device/updatename":
                deviceOf(body).add("deviceName", body.get("deviceName"));
                return null;
            case "user/unbinding": {
                if (!EncryptionTool.md5String(secret + text(deviceOf(body), "devicePassword") + ts).equals(text(body, "devicePassword"))) {
                    throw new IllegalArgumentException("wrong device password");
                }
                devicesOf(body).remove(text(body, "deviceId"));
                return null;
            }
            default:
                throw new IllegalArgumentException("no such path: " + path);
        }
    }

    private void useCode(String mobile, String code) {
        Long expiry = codeExpiry.get(mobile);
        if (code == null || !code.equals(codes.get(mobile)) || expiry < System.currentTimeMillis()) {
            throw new IllegalArgumentException("wrong message code");
        }
        codes.remove(mobile);
    }

    private JsonObject userById(String userId) {
        for (JsonObject user : users.values()) {
            if (text(user, "userId").equals(userId)) {
                return user;
            }
        }
        throw new IllegalArgumentException("no such user");
    }

    private static JsonObject info(JsonObject user) {
        JsonObject info = user.deepCopy();
        info.remove("password");
        return info;
    }

    private Map<String, JsonObject> devicesOf(JsonObject body) {
        JsonObject user = tokens.get(text(body, "userToken"));
        if (user == null) {
            throw new IllegalArgumentException("invalid userToken");
        }
        return devices.computeIfAbsent(text(user, "userId"), id -> new HashMap<>());
    }

    private JsonObject deviceOf(JsonObject body) {
        JsonObject device = devicesOf(body).get(text(body, "deviceId"));
        if (device == null) {
            throw new IllegalArgumentException("no such device");
        }
        return device;
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
