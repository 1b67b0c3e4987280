package com.velraria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velraria.lib.aes.GetPassword;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;
import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * Static so that it survives between tests, since JUnit creates a new test instance for each
     * one.
     */
    private static CloudStandIn cloud;

    static {
        CommConfig.UDP_BROADCAST_IP = "127.255.255.255";
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private UserManager users;

    @Before
    public void setUp() throws Exception {
        if (cloud == null) {
            // UserManager reads NETWORK_URL once, when it loads: one cloud serves every test
            cloud = new CloudStandIn(0, "test-key", "test-secret", "test-vendor", "lamp:Desk lamp").start();
            CommConfig.NETWORK_URL = "http://127.0.0.1:" + cloud.port() + "/";
            CommConfig.ACCESS_KEY = "test-key";
            CommConfig.ACCESS_SECRET = "test-secret";
            CommConfig.VENDOR_ID = "test-vendor";
            CommConfig.APPNAME = "test-app";
        }
        users = UserManager.getInstance();
    }

    /**
     * The whole answer is the assertion message, so a failure shows the cloud's msg along with the
     * code.
     */
    private static JsonObject ok(Got<JsonObject> got) throws Exception {
        JsonObject answer = got.await();
        assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
        return answer;
    }

    private String messageCode(String mobile) throws Exception {
        Got<JsonObject> sent = new Got<>();
        users.getMessage(mobile, 1, context, sent);
        ok(sent);
        // Reads back the last code the cloud made for this number, the one an SMS would carry.
        return cloud.messageCode(mobile);
    }

    private JsonObject registerAndLogin(String mobile) throws Exception {
        Got<JsonObject> registered = new Got<>();
        // Each registration asks for a fresh code. The cloud removes a code once it is used, so a
        // later reset must ask again.
        UserManager.register(mobile, "pass-1", messageCode(mobile), "code", registered, context);
        ok(registered);
        Got<JsonObject> login = new Got<>();
        UserManager.login(mobile, "pass-1", login, context);
        // Returns the data object of the login answer, which holds userToken and userId.
        return ok(login).getAsJsonObject("data");
    }

    @Test
    public void registerLoginAndUpdateTheUser() throws Exception {
        JsonObject user = registerAndLogin("13800000001");
        assertTrue(user.get("userToken").getAsString().length() > 0);
        String userId = user.get("userId").getAsString();

        Got<JsonObject> updated = new Got<>();
        users.updateUserInfo(userId, "Ann", updated, context);
        ok(updated);
        Got<JsonObject> info = new Got<>();
        users.getUserInfo(userId, info, context);
        // getUserInfo must return the name that updateUserInfo just set.
        assertEquals("Ann", ok(info).getAsJsonObject("data").get("username").getAsString());
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        registerAndLogin("13800000002");
        Got<JsonObject> reset = new Got<>();
        // A second code is requested because registration used up the first.
        users.resetPwd("13800000002", "pass-2", messageCode("13800000002"), "code", context, reset);
        ok(reset);

        Got<JsonObject> login = new Got<>();
        UserManager.login("13800000002", "pass-2", login, context);
        ok(login);
        Got<JsonObject> oldLogin = new Got<>();
        UserManager.login("13800000002", "pass-1", oldLogin, context);
        // After the reset, the old password must be refused.
        assertNotEquals(0, oldLogin.await().get("code").getAsInt());
    }

    @Test
    public void vendorInfoNamesItsProducts() throws Exception {
        Got<JsonObject> vendor = new Got<>();
        users.getVendorInfo(context, vendor);
        JsonObject answer = ok(vendor);

        // judgeVendorDevice looks up a product id's name in the vendor answer and gives null for
        // an id that is not listed.
        assertEquals("Desk lamp", users.judgeVendorDevice(answer, "lamp"));
        assertNull(users.judgeVendorDevice(answer, "kettle"));
    }

    @Test
    public void bindListDriveRenameDeployAndUnbindADevice() throws Exception {
        String token = registerAndLogin("13800000003").get("userToken").getAsString();
        UDPHelper udp = UDPHelper.getInstance();
        udp.openUDPServer();
        try (DeviceStandIn device = new DeviceStandIn("127.0.0.5", "cloud-device", "cloud-password", "cloud-key", "lamp", "18:fe:34:00:00:05").start()) {
            Thread.sleep(300);
            Got<JsonObject> bound = new Got<>();
            users.bindingDevice(udp, "127.0.0.5", 12476, token, bound, context);
            ok(bound);

            // the list's callback can already drive the device: its password is remembered first
            Got<JsonObject> login = new Got<>();
            users.getDeviceList(token, (e, list) -> TCPHelper.getInstance().openTCPServer("127.0.0.5", "cloud-device",
                    GetPassword.getMap().get("cloud-device"), login), context);
            assertEquals(0, login.await().get("code").getAsInt());
        } finally {
            // Closing in finally keeps a failed assertion from leaving TCP and UDP open for later
            // tests.
            TCPHelper.getInstance().closeTCPServer();
            udp.closeUDPServer();
        }

        Got<JsonObject> renamed = new Got<>();
        users.updateDeviceInfo("cloud-device", "Kitchen", token, renamed, context);
        ok(renamed);
        // The list is fetched again to confirm that the cloud stored the new name.
        assertEquals("Kitchen", deviceList(token).get(0).getAsJsonObject().get("deviceName").getAsString());

        Got<JsonObject> deployed = new Got<>();
        users.batchDeploy(token, deployed, context);
        // Only cloud-device is bound to this user, so it must be the first and only entry in the
        // deploy data.
        assertEquals("cloud-device", ok(deployed).getAsJsonArray("data").get(0).getAsJsonObject().get("deviceId").getAsString());

        Got<JsonObject> unbound = new Got<>();
        users.unbindDevice(token, "cloud-device", "cloud-password", unbound, context);
        ok(unbound);
        // Unbinding takes the device password; after it, the user's list must be empty.
        assertEquals(0, deviceList(token).size());
    }

    private JsonArray deviceList(String token) throws Exception {
        Got<JsonObject> list = new Got<>();
        users.getDeviceList(token, list, context);
        return ok(list).getAsJsonArray("data");
    }

    @Test
    public void checksTheCodeAlreadyHas() {
        // A five-digit number fails the mobile-number check, which shows this toast.
        users.getMessage("12345", 1, context, new Got<>());
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        // An empty mobile makes login throw right away, on the calling thread.
        assertThrows(RuntimeException.class, () -> UserManager.login("", "pass-1", new Got<>(), context));
    }
}
