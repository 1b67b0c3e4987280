/*
 * Holds the seven int fields of the 28-byte message header; the StructField order values fix the
 * sequence in which JavaStruct packs and unpacks them, which must match the layout DevicexxMessage
 * expects.
 */
package com.velraria.lib.bean;

import struct.StructClass;
import struct.StructField;

@StructClass
public class PushHead {
    @StructField(order = 0)
    public int magicnum;        // val = 0xaa33cc55(32bit)

    @StructField(order = 1)
    public int version;         // version(32bit)

    @StructField(order = 2)
    public int bodylen;         // body长度(32bit)

    @StructField(order = 3)
    public int cmdid;           // cmdid(32bit)

    @StructField(order = 4)
    public int seq;             // 序列号(32bit)

    @StructField(order = 5)
    public int checksum;        // 校验和(32bit)

    @StructField(order = 6)
    public int flag;            // header flag(32bit)
}
