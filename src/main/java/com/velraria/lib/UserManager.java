/*
 * Sends the app's account and device-binding requests to the cloud server as signed JSON POSTs,
 * and hands each reply back through a Callback. Every public operation follows the same steps. It
 * takes the current time in seconds, builds the JSON body, and puts the same fields plus accessKey
 * and ts into a map for EncryptionTool.generateSignature. It then fills the endpoint template with
 * accessKey, ts and signature, and passes everything to request, which posts via Ion.
 * getDeviceList also copies each device's password into the shared GetPassword map, which later
 * code can read by deviceId.
 */
package com.velraria.lib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.velraria.lib.aes.GetPassword;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserManager {

    /**
     * Lazily created by getInstance; the static methods login, register and request work without
     * it.
     */
    private static UserManager instance = null;

    /**
     * Sent as the Content-Type header on every POST, matching the JSON body set by
     * setJsonObjectBody.
     */
    private final static String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Each endpoint template has three %s slots, filled in order with accessKey, ts and signature;
     * the body fields travel in the JSON, not in the query string.
     */
    private static String REGISTER_URI = CommConfig.NETWORK_URL + "user/register?accessKey=%s&ts=%s&signature=%s";
    private static String LOGIN_URI = CommConfig.NETWORK_URL + "user/token?accessKey=%s&ts=%s&signature=%s";
    private static String BINDING_URI = CommConfig.NETWORK_URL + "user/binding?accessKey=%s&ts=%s&signature=%s";
    private static String UNBINDING_URI = CommConfig.NETWORK_URL + "user/unbinding?accessKey=%s&ts=%s&signature=%s";
    private static String BINDLIST_URI = CommConfig.NETWORK_URL + "user/bindinglist?accessKey=%s&ts=%s&signature=%s";
    private static String DEPLOY_URI = CommConfig.NETWORK_URL + "user/deploy?accessKey=%s&ts=%s&signature=%s";
    private static String GET_MESSAGE = CommConfig.NETWORK_URL + "user/messagecode?accessKey=%s&ts=%s&signature=%s";
    private static String RESETPASSWORD = CommConfig.NETWORK_URL + "user/resetpassword?accessKey=%s&ts=%s&signature=%s";
    private static String UPDATEDEVICENAME = CommConfig.NETWORK_URL + "device/updatename?accessKey=%s&ts=%s&signature=%s";
    private static String UPDATEUSERNAME = CommConfig.NETWORK_URL + "user/updatename?accessKey=%s&ts=%s&signature=%s";
    private static String GETUSERINFO = CommConfig.NETWORK_URL + "user/getinfo?accessKey=%s&ts=%s&signature=%s";
    private static String GETVENDORINFO = CommConfig.NETWORK_URL + "product/getinfo?accessKey=%s&ts=%s&signature=%s";

    private UserManager() {

    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances.
     */
    public synchronized static UserManager getInstance() {
        if (null == instance) {
            instance = new UserManager();
        }

        return instance;
    }

    /**
     * Request a user token from the server.
     *
     * @param userName       user name
     * @param pwd            user password
     * @param userLoginListener
     * @param context
     */
    public static void login(String userName, String pwd, Callback<JsonObject> userLoginListener, Context context) {
        // Empty or null credentials throw before any network work, so the caller gets an exception
        // rather than a callback.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            throw new RuntimeException("[userName or password is empty]");
        }
        // Whole seconds, not milliseconds: for example 5999 ms becomes 5. The same ts goes into
        // the password hash, the signature map and the URL, so all three must use this one value.
        long ts = System.currentTimeMillis() / 1000;
        String md5PWD = EncryptionTool.md5String(pwd);
        // The password is hashed twice. First md5(pwd) is taken, then md5(ACCESS_SECRET + md5(pwd)
        // + ts), so the value sent changes every second even for the same password.
        String key = CommConfig.ACCESS_SECRET + md5PWD + ts;
        key = EncryptionTool.md5String(key);
        //request a token from server
        JsonObject requestJSON = new JsonObject();

        requestJSON.addProperty("username", userName);
        requestJSON.addProperty("password", key);
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        // The map repeats every body field plus accessKey and ts, so the signature covers the same
        // values the server receives; a field added to the body should also be added here.
        Map<String, String> params = new HashMap<>();
        //time stamp
        params.put("accessKey", CommConfig.ACCESS_KEY);
        params.put("ts", ts + "");

        params.put("username", userName);
        params.put("password", key);
        params.put("vendorId", CommConfig.VENDOR_ID);

        // Computed from the full map after all entries are in; adding an entry after this line
        // would leave it out of the signature.
        String signature = EncryptionTool.generateSignature(params);
        String requestURL = String.format(UserManager.LOGIN_URI, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.e("ContentValues", "login: "+requestJSON );
        Log.e("UserManager", "[login]requestURL:" + requestURL);

        // Returns right away; the outcome (error or server JSON) reaches userLoginListener later
        // through request.
        request(context, requestURL, requestJSON, userLoginListener);
    }

    public static void register(String userName, String pwd, String smsCode, String userCode, Callback<JsonObject> userRegisterListener, Context context) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd)) {
            throw new RuntimeException("[userName or password is empty]");
        }
        long ts = System.currentTimeMillis() / 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.format(new Date(ts));
        Map<String, String> params = new HashMap<>();
        // Unlike login, the password here is only md5(pwd), without the secret or ts, and resetPwd
        // sends it the same way.
        String key = EncryptionTool.md5String(pwd);
        JsonObject requestJSON = new JsonObject();

        requestJSON.addProperty("mobile", userName);
        requestJSON.addProperty("password", key);
        requestJSON.addProperty("messageCode", smsCode);
        requestJSON.addProperty("userCode", userCode);
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        Log.e("UserManager", "register: "+requestJSON.toString() );

        // The signed map mirrors the five body fields, including messageCode and userCode, which
        // may be null because only userName and pwd are checked.
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("mobile", userName);
        params.put("password", key);
        params.put("messageCode", smsCode);
        params.put("userCode", userCode);
        params.put("vendorId", CommConfig.VENDOR_ID);

        String signature = EncryptionTool.generateSignature(params);
        String requestURL = String.format(UserManager.REGISTER_URI, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("UserManager", "[register]"+requestJSON);
        Log.i("UserManager", "[register]requestURL:" + requestURL);

        request(context, requestURL, requestJSON, userRegisterListener);
    }

    /**
     * @param deviceId device Id
     * @param devicePwd device tempPWD for bind
     * @param deviceTs device tempTS for bind

     * @param listener
     * @param context
     */
    public void binding(String token, String deviceId, String devicePwd, String deviceTs, String deviceKey, Callback<JsonObject> listener, Context context) {
        // All five values are required; the device-side values normally come from the UDP reply in
        // bindingDevice.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(devicePwd) || TextUtils.isEmpty(deviceTs) || TextUtils.isEmpty(deviceKey)) {
            throw new RuntimeException("[userToken, deviceId, password, deviceTs, deviceKey one of them is empty]");
        }
        long ts = System.currentTimeMillis() / 1000;
        JsonObject requestJSON = new JsonObject();

        requestJSON.addProperty("userToken", token);
        requestJSON.addProperty("deviceId", deviceId);
        requestJSON.addProperty("devicePassword", devicePwd);
        requestJSON.addProperty("deviceAccessKey", deviceKey);
        requestJSON.addProperty("deviceTs", deviceTs);
        // protocol is a fixed "mqtt" and must match the value put in the signed map below.
        requestJSON.addProperty("protocol", "mqtt");


        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("deviceId", deviceId);
        params.put("devicePassword", devicePwd);
        params.put("deviceAccessKey", deviceKey);
        params.put("deviceTs", deviceTs);
        params.put("userToken", token);
        params.put("protocol", "mqtt");
        String signature = EncryptionTool.generateSignature(params);
        String requestURL = String.format(UserManager.BINDING_URI, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "binding: "+requestJSON );
        Log.i("UserManager", "[binding] accessKey:" + CommConfig.ACCESS_KEY + ",ts:" + ts + ",userToken:" + token + ",protocol:mqtt"
                + ",signature:" + signature + ",deviceId:" + deviceId + ",devicePassword:"+devicePwd +",deviceAccessKey:" + deviceKey + ",deviceTs:" + deviceTs);
        Log.i("UserManager", "[binding]requestURL:" + requestURL);

        request(context, requestURL, requestJSON, listener);
    }

    public void unbindDevice(String userToken, String deviceId, String devicePassword, Callback<JsonObject> listener, Context context) {
        if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(devicePassword)) {
            throw new RuntimeException("[userToken, deviceId, devicePassword one of them is empty]");
        }
        long ts = System.currentTimeMillis() / 1000;
        // devicePassword is never sent as given. It becomes md5(ACCESS_SECRET + devicePassword +
        // ts) and is used in both the body and the signed map.
        String key = CommConfig.ACCESS_SECRET + devicePassword + ts;
        key = EncryptionTool.md5String(key);

        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("userToken", userToken);
        requestJSON.addProperty("deviceId", deviceId);
        requestJSON.addProperty("devicePassword", key);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("deviceId", deviceId);
        params.put("devicePassword", key);
        params.put("userToken", userToken);
        String signature = EncryptionTool.generateSignature(params);

        String requestURL = String.format(UserManager.UNBINDING_URI, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "unbindDevice: "+ requestJSON);
        Log.i("ContentValues", "unbindDevice: "+ requestURL);


        request(context, requestURL, requestJSON, listener);
    }

    /**
     * Get the list of devices that bound to current user
     * @param token
     * @param listener
     * @param context
     */
    public void getDeviceList(String token, Callback<JsonObject> listener, Context context) {
        // Only the token is needed; protocol is fixed to "mqtt" as in binding and batchDeploy.
        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("[userToken is empty]");
        }
        long ts = System.currentTimeMillis() / 1000;

        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("userToken", token);
        requestJSON.addProperty("protocol", "mqtt");

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("userToken", token);
        params.put("protocol", "mqtt");
        String signature = EncryptionTool.generateSignature(params);
        String requestURL = String.format(UserManager.BINDLIST_URI, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "getDeviceList: "+ requestJSON);
        Log.i("UserManager", "[getDeviceList] accessKey:" + CommConfig.ACCESS_KEY + ",ts:" + ts + ",userToken:" + token + ",protocol:mqtt"
                + ",signature:" + signature);
        Log.i("UserManager", "[getDeviceList]requestURL:" + requestURL);

        // Calls Ion directly instead of request because the reply must be read here, to store
        // device passwords, before the listener sees it.
        Ion.with(context)
                .load(requestURL)
                .setHeader("Content-Type", CONTENT_TYPE)
                .setJsonObjectBody(requestJSON)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject responseJSON) {
                        // Any missing field, non-array data or null response (as on a network
                        // error) throws inside this block. It is caught and logged, so the
                        // listener below still runs.
                        try {
                            // remember each bound device's password by its id
                            JsonArray jsonDevices =responseJSON.get("data").getAsJsonArray();
                            if (jsonDevices.size() > 0) {
                                for (int i = 0; i < jsonDevices.size(); i++) {
                                    String deviceId = jsonDevices.get(i).getAsJsonObject().get("deviceId").getAsString();
                                    String devicePassword = jsonDevices.get(i).getAsJsonObject().get("devicePassword").getAsString();
                                    // Keyed by deviceId, so a device listed again replaces its
                                    // earlier password; entries for devices no longer listed are
                                    // not removed here.
                                    GetPassword.getMap().put(deviceId, devicePassword);
                                }
                            }
                        } catch (Exception e1) {
                            Log.e("ContentValues", "getDevice 网络异常");
                        }
                        // The listener gets the raw exception and response whether or not the
                        // password loop succeeded, and is skipped only when null.
                        if (listener != null) {
                            listener.onCompleted(e, responseJSON);
                        }
                    }
                });
    }


    /**
     * bind a device
     * @param host device host
     * @param port device port
     * @param listener
     * @param context
     */
    public void bindingDevice(UDPHelper udpHelper, String host, int port, String token, Callback<JsonObject> listener, Context context) {
        //1. get the password and deviceId
        udpHelper.bindDevice(host, port, new Callback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // Binding starts only after the UDP exchange answers. The device's own deviceId,
                // password, ts and accessKey from that reply become binding's devicePwd, deviceTs
                // and deviceKey, while the user token comes from the caller.
                String deviceId = result.get("deviceId").getAsString();
                String password = result.get("password").getAsString();
                String  ts = result.get("ts").getAsString();
                String accessKey = result.get("accessKey").getAsString();

                //2. bind
                binding(token, deviceId, password, ts,accessKey, listener, context);
            }
        });
    }

    /**
     * Request a deployment for the devices of the current user
     * @param token
     * @param listener
     * @param context
     */
    public void batchDeploy(String token, Callback<JsonObject> listener, Context context) {
        // Same shape as getDeviceList but posts to the deploy endpoint through request, with no
        // handling of the reply here.
        if (TextUtils.isEmpty(token)) {
            throw new RuntimeException("[userToken is empty]");
        }
        long ts = System.currentTimeMillis() / 1000;

        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("userToken", token);
        requestJSON.addProperty("protocol", "mqtt");

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("userToken", token);
        params.put("protocol", "mqtt");
        String signature = EncryptionTool.generateSignature(params);
        String requestURL = String.format(UserManager.DEPLOY_URI, CommConfig.ACCESS_KEY, ts+"", signature);
        Log.i("UserManager", "[batchDeploy] accessKey:" + CommConfig.ACCESS_KEY + ",ts:" + ts + ",userToken:" + token + ",protocol:mqtt"
                + ",signature:" + signature);
        Log.i("UserManager", "[batchDeploy]requestURL:" + requestURL);

        request(context, requestURL, requestJSON, listener);
    }

    /**
     * Only numbers that pass isMobile are sent; otherwise a short toast asks for a valid phone
     * number, no request is made and the listener is never called.
     */
    public void getMessage(String phone, int id, Context context, Callback<JsonObject> listener) {
        if (isMobile(phone)) {
            long ts = System.currentTimeMillis() / 1000;
            JsonObject requestJSON = new JsonObject();
            JsonParser parser = new JsonParser();
            // mobile is sent as a one-element JSON array, built by parsing a string, for example
            // ["13812345678"], rather than as a plain string.
            requestJSON.add("mobile", parser.parse("[\"" + phone + "\"]"));
            requestJSON.addProperty("appName", CommConfig.APPNAME);
            requestJSON.addProperty("templateId", id);
            requestJSON.addProperty("time", CommConfig.MESSAGE_CODE_TIMEOUT);

            Log.e("UserManager", "getMessage: "+requestJSON);
            Map<String, String> params = new HashMap<>();
            params.put("accessKey", CommConfig.ACCESS_KEY);
            //time stamp
            params.put("ts",  ts + "");

            params.put("appName", CommConfig.APPNAME);
            params.put("templateId", id+"");
            params.put("time", CommConfig.MESSAGE_CODE_TIMEOUT+"");
            String signature = EncryptionTool.generateSignature(params);

            String requestURL = String.format(UserManager.GET_MESSAGE, CommConfig.ACCESS_KEY, ts+"", signature);
            Log.i("UserManager", "[getMessage] phone:" + phone + "accessKey:" + CommConfig.ACCESS_KEY + ",ts:" + ts + ",signature:" + signature);
            Log.i("UserManager", "[getMessage] " + requestURL);
            request(context, requestURL, requestJSON, listener);
        } else {
            Toast.makeText(context, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断是否是移动电话
     * @param mobiles
     * @return
     */

    public boolean isMobile(String mobiles) {
        // matches() must cover the whole string, so only 11 digits pass: a 1, then one of 3, 4, 5,
        // 7 or 8, then nine digits. "13812345678" passes, while "16812345678" and the 10-digit
        // "1381234567" fail.
        Pattern p = Pattern
                .compile("^1(3|5|7|8|4)\\d{9}");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public void resetPwd(String mobile, String password, String messageCode, String userCode, Context context, Callback<JsonObject> userResetPwdListener) {
        long ts = System.currentTimeMillis() / 1000;
        // The caller's password is replaced by its md5 before it is used in both the body and the
        // signed map; no field is checked for emptiness here.
        password = EncryptionTool.md5String(password);
        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("mobile", mobile);
        requestJSON.addProperty("password", password);
        requestJSON.addProperty("messageCode", messageCode);
        requestJSON.addProperty("userCode", userCode);
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("messageCode", messageCode);
        params.put("userCode", userCode);
        params.put("vendorId", CommConfig.VENDOR_ID);

        //time stamp
        params.put("ts", ts + "");

        Log.e("UserManager", "resetPwd: "+requestJSON.toString() );
        String signature = EncryptionTool.generateSignature(params);

        String requestUrl = String.format(UserManager.RESETPASSWORD, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "resetPwd: "+ requestJSON);
        Log.i("ContentValues", "resetPwd: "+ requestUrl);

        request(context, requestUrl, requestJSON, userResetPwdListener);
    }

    //settings
    /**
     * update device name with new device name
     * @param deviceName new name of device
     */
    public void updateDeviceInfo(String deviceId, String deviceName, String token, Callback<JsonObject> updateListener, Context context) {
        // No input checks. deviceLogo is always an empty string, placed in both the body and the
        // signed map.
        long ts = System.currentTimeMillis() / 1000;
        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("deviceId", deviceId);
        requestJSON.addProperty("deviceName", deviceName);
        requestJSON.addProperty("deviceLogo", "");
        requestJSON.addProperty("userToken", token);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("deviceId", deviceId);
        params.put("deviceName", deviceName);
        params.put("deviceLogo", "");
        params.put("userToken", token);
        String signature = EncryptionTool.generateSignature(params);

        String requestUrl = String.format(UserManager.UPDATEDEVICENAME, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "updateDeviceInfo: "+ requestJSON);

        request(context, requestUrl, requestJSON, updateListener);
    }

    /**
     * Unlike most operations here, this and getUserInfo identify the user by userId rather than a
     * userToken, and vendorId is added from CommConfig.
     */
    public void updateUserInfo(String userId, String userName, Callback<JsonObject> updateListener, Context context) {
        long ts = System.currentTimeMillis() / 1000;
        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("userId", userId);
        requestJSON.addProperty("username", userName);
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("userId", userId);
        params.put("username", userName);
        params.put("vendorId", CommConfig.VENDOR_ID);

        String signature = EncryptionTool.generateSignature(params);

        String requestUrl = String.format(UserManager.UPDATEUSERNAME, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "updateUserInfo: "+ requestJSON);
        Log.i("ContentValues", "updateUserInfo: "+ requestUrl);

        request(context, requestUrl, requestJSON, updateListener);
    }

    public void getUserInfo(String userId, Callback<JsonObject> listener, Context context) {
        long ts = System.currentTimeMillis() / 1000;

        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("userId", userId);
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("userId", userId);
        params.put("vendorId", CommConfig.VENDOR_ID);
        String signature = EncryptionTool.generateSignature(params);

        String requestUrl = String.format(UserManager.GETUSERINFO, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "getUserInfo: "+ requestJSON);
        Log.i("ContentValues", "getUserInfo: "+ requestUrl);

        request(context, requestUrl, requestJSON, listener);
    }

    /**
     * Needs no user input; the reply is the vendorInfo that judgeVendorDevice reads.
     */
    public void getVendorInfo(Context context, Callback<JsonObject> listener) {
        long ts = System.currentTimeMillis() / 1000;

        JsonObject requestJSON = new JsonObject();
        requestJSON.addProperty("vendorId", CommConfig.VENDOR_ID);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", CommConfig.ACCESS_KEY);
        //time stamp
        params.put("ts", ts + "");

        params.put("vendorId", CommConfig.VENDOR_ID);
        String signature = EncryptionTool.generateSignature(params);

        String requestUrl = String.format(UserManager.GETVENDORINFO, CommConfig.ACCESS_KEY, ts+"", signature);

        Log.i("ContentValues", "getVendorInfo: "+ requestJSON);
        Log.i("ContentValues", "getVendorInfo: "+ requestUrl);

        request(context, requestUrl, requestJSON, listener);
    }
    
    /**
     * Searches data.productVoList in a getVendorInfo reply and returns the productName of the
     * first entry whose productId equals the given id. For example, with products A→"Lamp" and
     * B→"Plug", "B" gives "Plug" and "C" gives null.
     */
    public String judgeVendorDevice(JsonObject vendorInfo, String productId) {
        try {
            JsonArray productList = vendorInfo.get("data").getAsJsonObject().get("productVoList").getAsJsonArray();
            // An empty list skips the loop and falls through to null.
            if (productList.size()>0) {
                for (int i = 0; i < productList.size(); i++) {
                    String productID = productList.get(i).getAsJsonObject().get("productId").getAsString();
                    String productName = productList.get(i).getAsJsonObject().get("productName").getAsString();
                    // Compared as exact strings. A null productId throws here, and like any
                    // missing field it is caught, so the method returns null.
                    if (productId.equals(productID)) {
                        return productName;
                    }
                }
            }
            return null;
        }catch (Exception e1){

        }
        // Reached only when an exception was caught, so malformed vendor JSON yields null, the
        // same as "not found".
        return null;
    }

    /**
     * Shared POST path for all the other operations. The call is asynchronous, and the given
     * callback receives Ion's exception and parsed JSON unchanged.
     */
    public static void request(Context context, String uri, JsonObject postJSON, final Callback<JsonObject> callback) {

        Ion.with(context)
                .load(uri)
                .setHeader("Content-Type", CONTENT_TYPE)
                .setJsonObjectBody(postJSON)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Exactly one of e and result is normally useful; the callback must handle
                        // a null result when e is set.
                        callback.onCompleted(e, result);
                    }
                });
    }
}
