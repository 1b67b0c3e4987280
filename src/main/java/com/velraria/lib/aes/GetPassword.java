/*
 * Holds one shared in-memory map from device id to device password, which getMap hands out for
 * callers to read and fill directly.
 */
package com.velraria.lib.aes;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备密码缓存：deviceId -> 设备密码（getDeviceList时写入）
 */
public class GetPassword {
    private static final Map<String, String> map = new HashMap<>();

    public static Map<String, String> getMap() {
        return map;
    }
}
