/*
 * Round-trips DevicexxMessage. A JSON body built for a device id comes back unchanged through
 * messageParser with that id. messageHeadParser rejects a message whose total length disagrees
 * with its header, or whose first byte is zeroed.
 */
package com.velraria.lib.aes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicexxMessageTest {

    @Test
    public void aesMessageParsesBackToItsJson() {
        GetPassword.getMap().put("codec-device", "codec-password");
        JsonObject json = new JsonObject();
        json.addProperty("power", "on");

        byte[] message = DevicexxMessage.messageBuilder("codec-device", json, 3, 2103, 0, 0, 0);

        // With the device's password stored under its id, the built message must not contain the
        // JSON in readable form.
        assertFalse(new String(message).contains("power"));
        assertEquals(2103, DevicexxMessage.messageHeadParser(message).cmdid);
        assertEquals(json, DevicexxMessage.messageParser(message, "codec-device").getBody());
    }

    @Test
    public void headParserRejectsWrongMagicAndWrongLength() {
        byte[] body = "{}".getBytes();
        byte[] message = DevicexxMessage.byteMerger(DevicexxMessage.messageHeadBuilder(1, 2004, 0, 0, 0, body.length), body);

        // Appending the body a second time makes the total longer than the header's length, so the
        // parser returns null.
        assertNull(DevicexxMessage.messageHeadParser(DevicexxMessage.byteMerger(message, body)));
        // Zeroing the first byte, where the header's magic begins, must also make the parser
        // return null.
        message[0] = 0;
        assertNull(DevicexxMessage.messageHeadParser(message));
    }
}
