/*
 * Builds and parses device messages made of a 28-byte header of seven ints followed by a body that
 * is either plain JSON or AES-encrypted JSON. On send, messageBuilder encrypts the JSON with a
 * fresh IV, puts the IV in front of the ciphertext, and then packs a header whose bodylen is that
 * combined length. On receive, messageParser takes text starting with "{" as bare JSON; otherwise
 * it checks the header and picks the body decoder by version. The AES key is derived from the IV,
 * the device id and a password, so both sides must use the same three inputs. The static isDebug
 * flag, shared by getIv and getKey, switches to a fixed IV and a fixed password.
 */
package com.velraria.lib.aes;

import android.util.Log;

import com.velraria.lib.EncryptionTool;
import com.velraria.lib.bean.Message;
import com.velraria.lib.bean.PushHead;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;

import struct.JavaStruct;
import struct.StructException;

/**
 *
 * Message Builder
 * 包头 28 个字节，依次为 7 个 int：
 * magicnum(0~3) version(4~7) bodylen(8~11) cmdid(12~15) seq(16~19) checksum(20~23) flag(24~27)
 * 之后为自定义消息（长度不定，长度为 bodylen）
 */

public class DevicexxMessage {

    // Message Top
    private static final int MAGIC_NUMBER = 0xaa33cc55;
    // Message Head Size
    private static final int HEADER_LENGTH = 28;
    // Message Body的provider类型
    public static final int VERSION_JSON = 1;
    public static final int VERSION_RAW = 2;
    public static final int VERSION_AES = 3;
    private static final String TAG = "DevicexxMessage";

    // 用于调试模式，AES调试使用
    private static boolean isDebug = false;
    /**
     * Writes the static flag, so it changes the IV and key for every caller, not just this
     * instance.
     */
    public void setDebugModel(boolean isDebug) {
        DevicexxMessage.isDebug = isDebug;
    }

    /**
     * 组合message
     * @param deviceId
     * @param json
     * @return 返回byte数组
     */
    public static byte[] messageBuilder(String deviceId, JsonObject json, int version, int cmdid, int seq, int checksum, int flag){
        // The body is built first because the header needs its final length; with a 16-byte IV and
        // 32 bytes of ciphertext, bodyLen is 48 and the whole message is 76 bytes.
        byte[] body = messageBodyBuilder(deviceId, json);
        byte[] header = messageHeadBuilder(version, cmdid, seq, checksum, flag, body.length);
        return byteMerger(header, body);
    }

    /**
     * 多状态解析自定义消息（以字符串“{”开头时按纯JSON解析，不含包头）
     * @return
     */
    public static Message messageParser(byte[] message, String deviceId){
        Message msg = new Message();
        String strMessage = new String(message);
        Log.e(TAG, "messageParser: "+strMessage);
        // Bare JSON has no header, so the header is set to null and callers must check for it.
        if(strMessage.startsWith("{")){
            msg.setBody(checkJson(strMessage));
            msg.setHeader(null);
            return msg;
        } else {
            // The strict greater-than rejects a header with an empty body; exactly 28 bytes never
            // gets parsed.
            if(message.length > HEADER_LENGTH) {
                PushHead r_head = messageHeadParser(message);
                if(null != r_head){
                    msg.setHeader(r_head);
                    if(MAGIC_NUMBER == r_head.magicnum){
                        byte[] body = subBytes(message, HEADER_LENGTH, message.length - HEADER_LENGTH);
                        // Version 0 is treated like JSON; any version other than 0, 1 or 3 leaves
                        // the body null while the header is still set.
                        if(VERSION_JSON == r_head.version || 0 ==r_head.version ){
                            msg.setBody(messageBodyParser(body, deviceId, VERSION_JSON));
                        } if(VERSION_AES == r_head.version) {
                            msg.setBody(messageBodyParser(body, deviceId, VERSION_AES));
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * 组合消息body，AES加密
     * @param deviceId
     * @param json
     * @return
     */
    public static byte[] messageBodyBuilder(String deviceId, JsonObject json){
        byte[] bytes = null;
        try {
            byte[] iv = DevicexxMessage.getIv();
            byte[] key = DevicexxMessage.getKey(deviceId, iv);
            // The key depends on this IV, so the same IV must travel with the ciphertext for the
            // device to rebuild the key.
            bytes = AESMessage.encryptData(json.toString().getBytes(), key, iv);
            // 合并IV，传给设备，解密用
            bytes = DevicexxMessage.byteMerger(iv, bytes);
        } catch (Exception e) {
            // On any failure the method returns null rather than a partial body.
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 多状态解析自定义消息Body
     * @param body
     * @param deviceId
     * @param version 区分version做不同的解析方式
     * @return
     */
    public static JsonObject messageBodyParser(byte[] body, String deviceId, int version){
        JsonObject jsonObject = null;
        switch (version) {
            case VERSION_JSON:
                String strbody = new String(body);
                jsonObject = checkJson(strbody);
                break;
            case VERSION_AES:
                try {
                    // 前16个字节是IV（AES解密需要使用，此处只获取解密用的IV）
                    byte[] iv = subBytes(body, 0,16);
                    // 第17位开始getEncrypted
                    byte[] encrypted = subBytes(body, 16, body.length - 16);
                    // 特征密钥生成密码
                    byte[] decryptData = AESMessage.decryptData(encrypted, DevicexxMessage.getKey(deviceId, iv), iv);
                    String str = new String(decryptData);
                    jsonObject = checkJson(str);
                } catch (Exception e) {
                    // Decryption or key errors are swallowed here, and the method returns null.
                    e.printStackTrace();
                }
                break;
            // Raw bodies are not decoded, so this case always returns null.
            case VERSION_RAW:
                // 解析制定数据类型
                break;
        }
        return jsonObject;
    }

    /**
     * 组合消息头
     * @return
     */
    public static byte[] messageHeadBuilder(int version, int cmdid, int seq, int checksum, int flag, int bodyLen){
        byte[] b = null;
        try {
            PushHead s_head = new PushHead();
            s_head.magicnum = MAGIC_NUMBER;
            s_head.version = version;
            s_head.cmdid = cmdid;
            s_head.seq = seq;
            s_head.checksum = checksum;
            s_head.flag = flag;
            s_head.bodylen = bodyLen;
            // JavaStruct writes the fields in PushHead's StructField order (magicnum, version,
            // bodylen, cmdid, seq, checksum, flag), which gives the 28-byte layout described
            // above, not the order in which they are set here.
            b = JavaStruct.pack(s_head);
        } catch (StructException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * 解析自定义消息Head
     * @return
     */
    public static PushHead messageHeadParser(byte[] message){
        PushHead s_head = null;

        // Shorter input returns null without logging anything.
        if(message.length >= HEADER_LENGTH) {
            byte[] header = subBytes(message, 0, HEADER_LENGTH);
            s_head = new PushHead();
            try {
                JavaStruct.unpack(s_head, header);
            } catch (StructException e) {
                e.printStackTrace();
            }
            // Both checks must pass: the magic value must match, and bodylen must equal the real
            // remaining length. With a 70-byte message, bodylen must be 42.
            if (MAGIC_NUMBER == s_head.magicnum) {
                // 逻辑长度 == 实际长度？
                if (s_head.bodylen == (message.length - HEADER_LENGTH)) {
                    return s_head;
                } else {
                    Log.e(TAG, "Logic length error:" + "Logical[" + s_head.bodylen + "] not equal Real[" + (message.length - HEADER_LENGTH) + "]");
                }
            } else {
                Log.e(TAG, "Magic number error:" + String.format("%08x ", s_head.magicnum));
            }
        }
        return null;
    }

    /**
     * AES IV
     * 传参设定是否是调试模式
     * @return
     */
    public static byte[] getIv(){
        final int ivLength = 16;
        byte[] bytes = new byte[ivLength];
        // The debug IV is always bytes 0 through 15, so debug output is reproducible.
        if(isDebug){
            for (int i=0;i<bytes.length;i++){
                bytes[i] = (byte) i;
            }
        } else {
            SecureRandom random = new SecureRandom();
            random.nextBytes(bytes);
        }
        return bytes;
    }

    /**
     * AES KEY
     * 传参设定是否是调试模式
     * @return
     */
    public static byte[] getKey(String deviceId, byte[] iv){
        // 测试用密码
        String password;
        if(isDebug){
            password = "debug_password";
        } else {
            // The password is looked up per device id, so sender and receiver must have the same
            // entry for that id.
            password = GetPassword.getMap().get(deviceId);
        }

        // The merge order IV, device id, password is part of the key derivation; changing it
        // changes every key.
        byte[] bytes = DevicexxMessage.byteMerger(iv, deviceId.getBytes(), password.getBytes());
        // 对数据进行MD5加密，作为生成密钥
        bytes = EncryptionTool.md5(bytes);
        return bytes;
    }

    /**
     * 3个数组合并
     * @param byte_1
     * @param byte_2
     * @param byte_3
     * @return
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2, byte[] byte_3){
        // Copies the three arrays back to back; lengths 16, 15 and 8 give a 39-byte result.
        byte[] bytes = new byte[byte_1.length+byte_2.length+byte_3.length];
        System.arraycopy(byte_1, 0, bytes, 0, byte_1.length);
        System.arraycopy(byte_2, 0, bytes, byte_1.length, byte_2.length);
        System.arraycopy(byte_3, 0, bytes, byte_1.length+byte_2.length, byte_3.length);
        return bytes;
    }

    /**
     * 2个数组合并
     * @param byte_1
     * @param byte_2
     * @return
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2){
        // Copies the two arrays back to back; a 16-byte IV and 32 bytes of ciphertext give 48
        // bytes with the IV first.
        byte[] bytes = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, bytes, 0, byte_1.length);
        System.arraycopy(byte_2, 0, bytes, byte_1.length, byte_2.length);
        return bytes;
    }

    /**
     * 验证JSON
     * @param jsonText
     * @return
     */
    public static JsonObject checkJson(String jsonText) {
        JsonObject jsonObject = null;
        try {
            // Input that is not a JSON object, such as "[1]" or malformed text, throws here and
            // becomes null.
            jsonObject = new JsonParser().parse(jsonText).getAsJsonObject();
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * 字节数组某一段
     * 0-3:1 int   magicnum;
     * 4-7:2 int   version;
     * 8-11:3 int   bodylen;
     * 12-15:4 int   cmdid;
     * 16-19:5 int   seq;
     * 20-23:6 int   checksum;
     * 24-27:7 int   flag;
     * @param src 源字节数组
     * @param begin 段开始下标
     * @param count 段长度
     * @return 子字节数数据
     */
    public static byte[] subBytes(byte[] src, int begin, int count){
        // Copies count bytes starting at begin; a range past the end of src throws instead of
        // truncating.
        byte[] bs = new byte[count];
        for (int i=begin;i<begin+count;i++){
            bs[i-begin] = src[i];
        }
        return bs;
    }

    /**
     * 是否是可识别Json格式
     * @param json
     * @return
     */
    public static boolean isDevicexxJson(JsonObject json){
        /**
         * i = imei
         * d = data
         * t = type
         *
         */
        try {
            // A missing key makes get return null and the following call throw, so any absent or
            // wrongly typed field falls through to false.
            json.get("i").getAsString();
            json.get("d").getAsJsonObject();
            json.get("t").getAsString();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
