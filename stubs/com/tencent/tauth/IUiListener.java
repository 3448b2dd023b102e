// Stand-in for the QQ Open SDK (com.tencent.tauth): the callback that gets QQ's answer.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
