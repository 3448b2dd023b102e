/*
 * Asks the user center which login type an account name has, sending the name encrypted by
 * DataCrypto and returning the raw JSON body as a String. The body is parsed into
 * UserNameCheckBean only to check that data is present. If data is missing, the callback gets
 * error 889; otherwise the unparsed body and the path go to accessSuccess.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.UserNameCheckBean;
import com.dc.angry.plugin_lp_dianchu.utils.DataCrypto;

// 检测账号类型
public class AccountTypeRequest extends BaseRequest<String> {
    public AccountTypeRequest(ResultCallback<String> callback) {
        super(callback);
    }

    /**
     * 查询账号的登录类型
     */
    public void checkAccountType(String name) {
        params.clear();
        // The cleared map carries only this encrypted account key; the plain name is never sent.
        params.put("account", DataCrypto.encryptData(name));
        DianchuSdk.getInstance()
                .requestUserCenter(params, "usercenter/dcsdk/GetAccountLoginType")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        UserNameCheckBean checkBean = fromJson(bean.getBody(), UserNameCheckBean.class);
                        // A body that fails to parse and one with no data are both reported as
                        // error 889 with the server info.
                        if (null == checkBean || null == checkBean.getData()) {
                            ErrorResponse response = new ErrorResponse(889, bean.getInfo(), R.string.sdk_getdata_empty);
                            response.requestPath = "usercenter/dcsdk/GetAccountLoginType";
                            callback.accessError(response);
                            return;
                        }
                        // The caller receives bean.getBody() unchanged and must parse it itself;
                        // the parsed checkBean is discarded after the check.
                        callback.accessSuccess(new ResponseBean<>(bean.getBody(), "usercenter/dcsdk/GetAccountLoginType"));
                    }
                });
    }
}
