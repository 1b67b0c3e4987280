/*
 * Carries one parsed message as a PushHead header and a Gson JsonObject body; the header has only
 * a setter and the body a getter and setter.
 */
package com.velraria.lib.bean;

import com.google.gson.JsonObject;

public class Message {
    private PushHead header;
    private JsonObject body;

    public void setHeader(PushHead header) {
        this.header = header;
    }

    public JsonObject getBody() {
        return body;
    }

    public void setBody(JsonObject body) {
        this.body = body;
    }
}
