/*
 * An abstract base for the SDK's dialogs that ties each one to a presenter, a page id used in UI
 * tracking, and one response callback. Construction runs init, which reads the page id, creates
 * and attaches the presenter and records an entry event. Request results reach the dialog through
 * getResponseCallback, which moves them onto the SDK main handler, ends loading and hands them to
 * accessSuccess or accessError. accessError turns an ErrorResponse into a toast, a message, a
 * NoticeDialog or just a log line. dismiss detaches the presenter, and unregister removes the
 * dialog from ProcessManager.
 */
package com.dc.angry.plugin_lp_dianchu.base;

import android.content.Context;
import android.os.Handler;

import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.plugin_lp_dianchu.R;
import com.dc.angry.plugin_lp_dianchu.DianchuSdk;
import com.dc.angry.plugin_lp_dianchu.base.callback.ResponseCallback;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.floating.NoticeDialog;
import com.dc.angry.plugin_lp_dianchu.manager.ProcessManager;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.plugin_lp_dianchu.mvvm.ResponseBean;
import com.dc.angry.utils.log.Agl;

/**
 * 类说明: SDK中Dialog的基类，实现Dialog的时候均需要继承此类
 *        1. 提供默认的接口回调，manager自动管理对话框
 *        2. 提供必须实现的callback
 *
 */
public abstract class BaseDialog<P extends BasePresenter, T> extends CommonDialog {

    public static final int TYPE_LOADING = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_EMPTY = 3;
    public static final int TYPE_SUCCESS = 4;
    public static final int TYPE_TIMEOUT = 5;

    protected P presenter;

    protected String pageId;

    /**
     * Field initializers run right after super(context) and before init(), so the handler is
     * already set when init or a callback needs it.
     */
    private final Handler handler = DianchuSdk.getInstance().getMainHandler();

    /**
     * Uses the SDK's current activity as the context, then delegates to the single-argument
     * constructor.
     */
    public BaseDialog() {
        this(DianchuSdk.getInstance().getActivity());
    }

    public BaseDialog(Context context) {
        super(context);
        init();
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init(){
        // pageId is read before behaviorEvent() so the entry event carries it. getPageId and
        // createPresenter are called from this constructor, before any subclass field initializers
        // run, so implementations must not depend on their own instance fields.
        pageId = getPageId();
        presenter = createPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
        behaviorEvent();
    }

    @Override
    protected void unregister() {
        ProcessManager.getInstance().removeDialog(this);
    }

    /**
     * 添加埋点
     *
     */
    public void behaviorEvent() {
        // Records the standard entry event with the page's own id under the event type held in
        // BehaviorTools.currentEvent at the time of the call.
        behaviorEvent(BehaviorTools.currentEvent);
    }

    /**
     * Unlike behaviorEvent, the caller chooses the behavior id, while the event type is always the
     * current one from BehaviorTools.
     */
    public void reportBehavior(String behaviorId) {
        BehaviorBean store = new BehaviorBean(pageId);
        store.behaviorType = "ui";
        store.behavior_id = behaviorId;
        BehaviorTools.processEvent(BehaviorTools.currentEvent,store);
    }


    /**
     * 添加埋点
     *
     */
    public void behaviorEvent(String type) {
        behaviorEvent(type, pageId);
    }

    /**
     * 添加埋点
     *
     * @param type 埋点的类型
     * @param behaviorPageId 埋点的页面id
     */
    public void behaviorEvent(String type, String behaviorPageId){
        BehaviorBean store = new BehaviorBean(behaviorPageId);
        store.behaviorType = "ui";
        // Every behaviorEvent overload records this same fixed behavior id; only the event type
        // and page id vary.
        store.behavior_id = "behavior_0600";
        BehaviorTools.processEvent(type, store);
    }

    /**
     * 创建Presenter层
     *
     * @return presenter
     */
    public abstract P createPresenter();

    /**
     * 成功的回调处理
     *
     * @param response resposne数据
     */
    public abstract void accessSuccess(ResponseBean<T> response);

    /**
     * 获取页面id
     *
     * @return 页面id
     */
    public abstract String getPageId();


    /**
     * 访问的回调
     */
    private ResponseCallback<T> callback;

    /**
     * 获取访问的回调
     *
     * @return 回调
     */
    public ResponseCallback<T> getResponseCallback(){
        // The callback is built once and cached, so repeated calls return the same instance and
        // the same handler posting.
        if (callback != null) {
            return callback;
        } else {
            return callback = new ResponseCallback<T>() {
                @Override
                public void onSuccess(ResponseBean<T> data) {
                    // Posting moves delivery onto the main handler's thread, so accessSuccess and
                    // accessError may touch UI. The presenter and view check runs there when the
                    // post executes, not when the response arrives.
                    handler.post(() -> {
                        if (presenter == null || presenter.getView() == null){
                            return;
                        }
                        finishLoading();
                        // The request path is logged against this page only after loading ends and
                        // only when the view is still present, and before the subclass sees the
                        // data.
                        BehaviorTools.logRequestStarted(pageId, data.requestPath);
                        accessSuccess(data);
                    });
                }

                @Override
                public void onFailure(ErrorResponse error) {
                    handler.post(() -> {
                        if (presenter == null || presenter.getView() == null){
                            return;
                        }
                        finishLoading();
                        accessError(error);
                    });
                }
            };
        }
    }

    /**
     * 访问失败的回调处理
     *
     * @param error 错误信息
     */
    public void accessError(ErrorResponse error) {
        // The id returned by the error log is shown inside the fallback error-code tips, so the
        // toast on screen can be matched to the logged record.
        long behaviorId =  BehaviorTools.logRequestError(error, pageId);
        finishLoading();
        // The branches are tried top to bottom and only the first match runs. Cancel and
        // not-installed cases are checked against both code and pluginCode before any resource id
        // is looked at.
        if (error.code == CONST_ERROR.code_main.pay_platform_purchase_canceled || error.pluginCode == CONST_ERROR.code_main.pay_platform_purchase_canceled) {
            DianchuSdk.getInstance().showToast(R.string.sdk_pay_cancel);

        } else if (error.code == CONST_ERROR.code_special.social_cancel || error.code == CONST_ERROR.code_main.login_social_cancel) {
            DianchuSdk.getInstance().showToast(R.string.sdk_backpress_exit);

        } else if (error.pluginCode == CONST_ERROR.code_special.social_cancel || error.pluginCode == CONST_ERROR.code_main.login_social_cancel) {
            DianchuSdk.getInstance().showToast(R.string.sdk_backpress_exit);

        } else if (error.code == CONST_ERROR.code_sub.login_client_not_installed || error.code == CONST_ERROR.code_sub.pay_client_not_installed) {
            DianchuSdk.getInstance().showToast(R.string.sdk_app_not_install);
        } else if (error.pluginCode == CONST_ERROR.code_sub.login_client_not_installed || error.pluginCode == CONST_ERROR.code_sub.pay_client_not_installed) {
            DianchuSdk.getInstance().showToast(R.string.sdk_app_not_install);
        } else if (error.resId > 0 && error.code != CONST_ERROR.code_main.gateway_connect_failed) {
            DianchuSdk.getInstance().showToast(getStringFromRes(error.resId));
        } else if (error.resId == -2) {
            Agl.i("sampleSDK>>>: " + error.msg);
        }else if (error.resId == -3) {
            ProcessManager.getInstance().showDialog(new NoticeDialog());
        } else {
            // These four codes return early with a tip fixed to the 902002 prefix, for example
            // code 348 with behaviorId 7 gives "(errorCode:902002-348-7)".
            if (error.code == 201 || error.code == 202 || error.code == 348 || error.code == 366) {
                String showTips = "(errorCode:902002-" + error.code + "-" + behaviorId + ")";
                DianchuSdk.getInstance().showToast(showTips);
                return;
            } else if (error.pluginCode == 0) {
                Agl.i("sampleSDK>>>: " + error.msg);
                return;
            } else if (error.code > 0) {
                // For example code 600, pluginCode 5 and behaviorId 12 give
                // "(errorCode:600-5-12)". A resource id of -4 shows the third-party-server string
                // with these tips as a message; any other value shows the tips as a toast.
                String showTips = "(errorCode:" + error.code + "-" + error.pluginCode + "-" + behaviorId + ")";
                if (error.resId == 0) {
                    DianchuSdk.getInstance().showToast(showTips);
                } else if (error.resId == -4) {
                    DianchuSdk.getInstance().showMessage(getStringFromRes(R.string.sdk_third_server_error), showTips);
                } else {
                    DianchuSdk.getInstance().showToast(showTips);
                }
            }
            Agl.i("sampleSDK>>>: " + error.msg);
        }
    }


    @Override
    public void dismiss() {
        // The presenter is detached after the dialog itself is dismissed.
        super.dismiss();
        if (presenter != null){
            presenter.detachView();
        }
    }
}
