/*
 * Stores the given header map and body array as they are, without copying. Changes made through
 * the caller's references therefore show up here.
 */
package com.dc.angry.api.bean.gateway;

import java.util.Map;

/**
 * A message the game gateway pushed: its header and body.
 */
public class PushMessage {
    public final Map<String, String> header;
    public final byte[] body;

    public PushMessage(Map<String, String> header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }
}
