/*
 * Requests document URLs from sdk/GetDocumentUrl through requestApi with the "dc-update" argument.
 * Language, version and document type come from the caller; publisher and game come from the SDK.
 * The reply is sorted by server code: 0 is a success with a parsed UserAgreementBean, 207 is a
 * success with flag 3 and no body, and anything else becomes an ErrorResponse built from the
 * ResultBean.
 */
package com.dc.angry.plugin_lp_dianchu.request;

import android.text.TextUtils;

import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.BaseRequest;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResultCallback;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.comm.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.plugin_lp_dianchu.response.UserAgreementBean;

public class AgreementRequest extends BaseRequest<UserAgreementBean> {
    public AgreementRequest(ResultCallback<UserAgreementBean> callback) {
        super(callback);
    }

    /**
     * 获取隐私协议跟服务协议url
     */
    public void getAgreement(String language, String agreementType, String version) {
        params.clear();
        params.put("language_code", language);
        params.put("version", version);
        params.put("doc_type", agreementType);
        // Publisher and game are optional keys, added only when non-empty, so blank values are
        // never sent.
        if (!TextUtils.isEmpty(DianchuSdk.getInstance().getPublisher())) {
            params.put("publisher", DianchuSdk.getInstance().getPublisher());
        }
        if (!TextUtils.isEmpty(DianchuSdk.getInstance().getGameId())) {
            params.put("game", DianchuSdk.getInstance().getGameId());
        }
        DianchuSdk.getInstance()
                .requestApi(params, "sdk/GetDocumentUrl", "dc-update")
                .await(new ResponseCallback<ResultBean>(callback) {
                    @Override
                    public void onSuccess(ResultBean bean) {
                        // Unlike the user-center requests, the parsed body is passed on with no
                        // null check, and no requestPath is set.
                        if (bean.getCode() == 0) {
                            ResponseBean response = new ResponseBean<>();
                            response.body = fromJson(bean.getBody(), UserAgreementBean.class);
                            callback.accessSuccess(response);
                        } else if (bean.getCode() == 207) {
                            ResponseBean response = new ResponseBean<>();
                            response.flag = 3;
                            callback.accessSuccess(response);
                        } else {
                            // Every code other than 0 and 207 ends here, with the error built from
                            // the whole ResultBean.
                            ErrorResponse error = new ErrorResponse(bean);
                            callback.accessError(error);
                        }
                    }
                });
    }
}
