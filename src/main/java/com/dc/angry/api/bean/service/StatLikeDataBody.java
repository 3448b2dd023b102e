/*
 * code starts at -1, so a body without a code field never counts as success.
 */
package com.dc.angry.api.bean.service;

/**
 * A game server's answer of the stat kind: {"code": 0, "msg": ...}; code 0 is success.
 */
public class StatLikeDataBody {
    public int code = -1;
    public String msg;

    public boolean isSuccess() {
        return code == 0;
    }
}
