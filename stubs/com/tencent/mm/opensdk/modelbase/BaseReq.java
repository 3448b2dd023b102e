// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): the base of a request sent to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public String transaction;
    public String openId;

    /** The command type, one of ConstantsAPI.COMMAND_*. */
    public abstract int getType();
}
