// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk): the base of an answer from WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;

    /** The command type of the request this answers, one of ConstantsAPI.COMMAND_*. */
    public abstract int getType();
}
