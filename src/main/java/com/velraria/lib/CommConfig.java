/*
 * Process-wide static settings that the library's calls read: cloud address and credentials,
 * vendor and app names, SMS code lifetime and the discovery broadcast address.
 */
package com.velraria.lib;

/**
 * 库的配置，App在第一次调用之前设置
 */
public class CommConfig {
    // 云端地址，以 / 结尾
    public static String NETWORK_URL = "";
    /**
     * Appended, with no separator, to the sorted parameter string before hashing in
     * EncryptionTool.generateSignature.
     */
    public static String ACCESS_KEY = "";
    public static String ACCESS_SECRET = "";
    public static String VENDOR_ID = "";
    public static String APPNAME = "";
    // 短信验证码有效时间（分钟）
    public static int MESSAGE_CODE_TIMEOUT = 5;
    // 局域网发现设备所用的广播地址
    public static String UDP_BROADCAST_IP = "255.255.255.255";
}
