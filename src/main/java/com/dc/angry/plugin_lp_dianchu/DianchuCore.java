/*
 * Static helpers for the account plugin, all working through the DianchuSdk singleton. Requests
 * pass through requestApi, which turns every failure into a ResultException holding a ResultBean;
 * toResult unwraps it for callers. A login is kept by recordEvent and ended by logout.
 * checkAddictionStatus and updateFloatRedPoint run as main-handler messages dispatched by
 * handleMessage, and the addiction check reschedules itself until logout removes it or no account
 * is set. getRegisterDeviceId answers through a callback because the OAID lookup may be
 * asynchronous.
 */
package com.dc.angry.plugin_lp_dianchu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.global.constants.CONST_SERVER;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_lp_dianchu.bean.ResultBean;
import com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools;
import com.dc.angry.plugin_lp_dianchu.controller.LoginController;
import com.dc.angry.plugin_lp_dianchu.db.AccountDao;
import com.dc.angry.plugin_lp_dianchu.db.AppDatabase;
import com.dc.angry.plugin_lp_dianchu.db.GameAccountBean;
import com.dc.angry.plugin_lp_dianchu.floating.FloatBallWindow;
import com.dc.angry.plugin_lp_dianchu.response.AddicationBean;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.StringUtils;
import com.dc.angry.utils.sp.PreferManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The core of the account plugin: user-center requests through the SDK gateway, the device id of
 * the guest login, the saved logins, token verification, the anti-addiction check and the red
 * point of the floating ball.
 */
public class DianchuCore {
    /** Main-handler messages: the next anti-addiction check, a red-point refresh. */
    static final int MSG_CHECK_ADDICTION = 3;
    static final int MSG_UPDATE_RED_POINT = 6;
    /** Background-handler message: close the open behaviour trace. */
    static final int MSG_FLUSH_LOGS = 1;
    /** Checks a saved login's tokens; answers fresh ones and the anti-addiction state. */
    public static final String PATH_VERIFY = "usercenter/client/VerifyToken";

    /** A user-center request that failed, as the screens show it. */
    public static class ResultException extends RuntimeException {
        /**
         * Kept so toResult can return the bean as it was mapped, with its code and path.
         */
        public final ResultBean result;

        ResultException(ResultBean result) {
            super(result.getInfo());
            this.result = result;
        }
    }

    /** Loads the language; the guest's device id is found at its first login (after the agreement). */
    public static void initialize(Runnable done) {
        // done runs on the caller's thread right after loadSettings; nothing here waits for other
        // work.
        DianchuSdk.getInstance().loadSettings();
        done.run();
    }

    public static void handleMessage(Message msg) {
        // Any other what is ignored.
        if (msg.what == MSG_CHECK_ADDICTION) {
            checkAddictionStatus();
        } else if (msg.what == MSG_UPDATE_RED_POINT) {
            updateFloatRedPoint();
        }
    }

    public static void handleBackgroundMessage(Message msg) {
        if (msg.what == MSG_FLUSH_LOGS) {
            flushLogs();
        }
    }

    /**
     * The id the guest login registers with, kept once found: the SDK's device id, else the
     * OAID, else the install's UUID. An id of one repeated character counts as none.
     */
    public static void getRegisterDeviceId(Action1<String> callback) {
        DianchuSdk sdk = DianchuSdk.getInstance();
        // This first source is returned as it is; the later ones are written through keepDeviceId
        // before the callback.
        String id = sdk.getSofterDeviceId();
        if (usable(id)) {
            callback.call(id);
            return;
        }
        id = sdk.getDcDeviceId();
        if (usable(id)) {
            keepDeviceId(id, callback);
            return;
        }
        IMsaMdidService msa = sdk.getMsaMdidService();
        // Without an MSA service the UUID is used at once, with no wait.
        if (msa == null) {
            keepDeviceId(DeviceUtil.getUUID(), callback);
            return;
        }
        // Either branch ends in keepDeviceId; an unusable OAID falls back to the UUID too.
        Tasker.from(msa.getMdidOaid()).await(
                oaid -> keepDeviceId(usable(oaid) ? oaid : DeviceUtil.getUUID(), callback),
                e -> keepDeviceId(DeviceUtil.getUUID(), callback));
    }

    private static boolean usable(String id) {
        // TextUtils.isEmpty treats null as empty, so a null id is unusable as well.
        return !TextUtils.isEmpty(id) && !StringUtils.isDirtyDeviceId(id);
    }

    private static void keepDeviceId(String id, Action1<String> callback) {
        PreferManager.useDevice().set("dianchu_softer_device_id", id);
        callback.call(id);
    }

    /**
     * Keeps a login: the account becomes the current saved account and the game's user; a guest
     * login also keeps its device id. Called as (uid, longe_token, refresh_token, userName,
     * loginType, account, ext).
     */
    public static void recordEvent(String uid, String longeToken, String refreshToken, String userName,
                                   String loginType, String account, String ext) {
        AccountDao dao = AppDatabase.getInstance().getAccountDao();
        // Reusing the stored row lets a repeat login keep the fields this call leaves empty.
        GameAccountBean bean = dao.getAccountToUid(uid);
        if (bean == null) {
            bean = new GameAccountBean();
            bean.setUid(uid);
        }
        // Tokens are always overwritten, even with null; name, type and account are overwritten
        // only when non-empty.
        bean.setLonge_token(longeToken);
        bean.setRefresh_token(refreshToken);
        if (!TextUtils.isEmpty(userName)) bean.setUser_name(userName);
        if (!TextUtils.isEmpty(loginType)) bean.setType(loginType);
        if (!TextUtils.isEmpty(account)) bean.setAccount(account);
        bean.setLast_login_time(System.currentTimeMillis());
        // A new login unmarks an account that was marked deleted.
        bean.setDelete(false);
        dao.saveCurrentAccount(bean);
        // Tested on the merged bean, so a guest whose call passes no loginType still counts by its
        // stored type "-2".
        if ("-2".equals(bean.getType()) && !TextUtils.isEmpty(bean.getAccount())) {
            PreferManager.useDevice().set("dianchu_device_login_id", bean.getAccount());
        }
        DianchuSdk sdk = DianchuSdk.getInstance();
        sdk.setGameAccount(bean);
        sdk.setExtra(uid);
        IUserService userService = ServiceFinderProxy.findService(IUserService.class);
        if (userService != null) {
            // The guest flag passed here is true only for type "-2".
            userService.updateGameUserInfo(new ILoginService.UserInfo(uid, longeToken, "-2".equals(bean.getType()),
                    CONST_SERVER.gwPath.S_PATH_UCENTER_V4, refreshToken));
        }
        // LoginController hears of the login last, once the database, the SDK and the user service
        // hold the account.
        LoginController.onRecorded(bean);
    }

    /** Leaves the current account: the game's user, the floating ball and the timed checks. */
    public static void logout() {
        DianchuSdk sdk = DianchuSdk.getInstance();
        AppDatabase.getInstance().getAccountDao().clearCurrentAccount();
        sdk.setGameAccount(null);
        sdk.setExtra("");
        IUserService userService = ServiceFinderProxy.findService(IUserService.class);
        if (userService != null) {
            userService.userLogout();
        }
        // Removing both pending messages stops the self-rescheduling addiction check and any
        // queued red-point refresh.
        sdk.getMainHandler().removeMessages(MSG_CHECK_ADDICTION);
        sdk.getMainHandler().removeMessages(MSG_UPDATE_RED_POINT);
        // The ball is released on the main handler, and only when LoginController.showState is not
        // 0.
        sdk.getMainHandler().post(() -> {
            if (LoginController.showState != 0) {
                FloatBallWindow.getInstance().release();
            }
        });
    }

    /**
     * account must not be null; the device id sent is getDcDeviceId, not the register id from
     * getRegisterDeviceId.
     */
    public static ITask<ResultBean> verifyAccount(GameAccountBean account) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", account.getUid());
        params.put("token", account.getLonge_token());
        params.put("refresh_token", account.getRefresh_token());
        params.put("device_id", DianchuSdk.getInstance().getDcDeviceId());
        return DianchuSdk.getInstance().requestUserCenter(params, PATH_VERIFY);
    }

    /**
     * Asks whether the current account may play (mainland rules); a refusal is shown and logs out.
     * While playing, the check repeats every {@link LoginController#interval} minutes.
     */
    public static void checkAddictionStatus() {
        DianchuSdk sdk = DianchuSdk.getInstance();
        GameAccountBean account = sdk.getGameAccount();
        // With no account nothing is checked or rescheduled, which is how the loop ends after
        // logout.
        if (account == null) {
            return;
        }
        // Goes through the SDK's verifyAccount with callbacks; the error callback does nothing, so
        // a failed request neither logs out nor schedules a next check.
        sdk.verifyAccount(account, result -> {
            AddicationBean bean = JSON.parseObject(result.getBody(), AddicationBean.class);
            AddicationBean.DataEntity data = bean == null ? null : bean.getData();
            sdk.setAddicationData(data);
            // A missing bean or data counts as allowed; only can_play false shows the refusal and
            // logs out.
            if (data != null && !data.isCan_play()) {
                sdk.showMessage(getString(R.string.sdk_addication_failed), data.getMessage());
                sdk.notifyResult(1);
                logout();
            } else {
                // Removing first keeps at most one check pending; for example, an interval of 5
                // delays the next check by 300000 ms.
                sdk.getMainHandler().removeMessages(MSG_CHECK_ADDICTION);
                sdk.getMainHandler().sendEmptyMessageDelayed(MSG_CHECK_ADDICTION, LoginController.interval * 60_000L);
            }
        }, error -> { });
    }

    /** The red point asks a guest to bind the account. */
    public static void updateFloatRedPoint() {
        DianchuSdk sdk = DianchuSdk.getInstance();
        GameAccountBean account = sdk.getGameAccount();
        // Read on the calling thread; only the ball update is posted to the main handler.
        boolean show = account != null && "-2".equals(account.getType());
        sdk.getMainHandler().post(() -> {
            if (LoginController.showState != 0) {
                FloatBallWindow.getInstance().setPointVisible(show);
            }
        });
    }

    public static void showActivityMessage(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Posts params as JSON to path of the service host through the SDK gateway. The user center
     * answers {"code", "msg", "data"}: code 0 is the result (its body the whole answer), any
     * other code an error mapped by {@link ResultBean#setCode}; another service's answer (the
     * document service's, with its reason under "info") is the result whatever its code, which
     * its caller reads. A gateway error keeps its codes.
     */
    public static ITask<ResultBean> requestApi(Map<String, Object> params, String path, String host) {
        IGatewayService gateway = DianchuSdk.getInstance().getGatewayService();
        // Read when the request starts, so a login finishing before the answer does not change how
        // its code is mapped.
        boolean isLogin = LoginController.loginState == 1;
        if (gateway == null) {
            // A missing gateway fails at once with GATEWAY_SDK_ERROR, in the same ResultException
            // form as other failures.
            return Tasker.error(new ResultException(failure(IBaseGatewayService.GatewayExFactory.GATEWAY_SDK_ERROR.create(), path, isLogin)));
        }
        IBaseGatewayService.GatewayRequestInfo info = new IBaseGatewayService.GatewayRequestInfo();
        info.servicePath = host;
        info.httpPath = path;
        info.setBody(JSON.toJSONString(params));
        return Tasker.from(gateway.distribute(info))
                .doOnError(e -> Tasker.error(new ResultException(failure(e, path, isLogin))))
                .map(respond -> {
                    JSONObject answer = JSON.parseObject(respond.body);
                    // The message is "msg" when that key exists, else "info", which may be null.
                    ResultBean bean = new ResultBean(answer.containsKey("msg") ? answer.getString("msg") : answer.getString("info"), respond.body);
                    bean.httpPath = path;
                    // fastjson's getIntValue gives 0 for a missing code, so an answer without one
                    // counts as success.
                    int code = answer.getIntValue("code");
                    bean.setCode(code, isLogin);
                    // For example, {"code": 1001} from a host starting with "usercenter" throws
                    // ResultException, while the same answer from any other host is returned as
                    // the result.
                    if (code != 0 && host.startsWith("usercenter")) {
                        throw new ResultException(bean);
                    }
                    return bean;
                })
                .toTask();
    }

    private static ResultBean failure(Throwable e, String path, boolean isLogin) {
        // getMessage may be null, so the bean's info may be null too.
        ResultBean bean = new ResultBean(e.getMessage(), null);
        bean.httpPath = path;
        if (e instanceof DcEx) {
            bean.setCode(((DcEx) e).getCode(), isLogin);
            bean.setPluginCode(((DcEx) e).getPluginCode());
        } else {
            bean.setCode(-1, isLogin);
        }
        return bean;
    }

    /** The result a failed task carries: its own, or one made from the SDK error. */
    public static ResultBean toResult(Throwable e) {
        if (e instanceof ResultException) {
            return ((ResultException) e).result;
        }
        // No request path is known here, so the bean gets an empty one.
        return failure(e, "", LoginController.loginState == 1);
    }

    /** The names registered for I&lt;suffix&gt; (e.g. "SocialLoginService"), put into list. */
    public static List<String> collectServices(List<String> list, String suffix) {
        // The caller's list is cleared and then filled, and the same object is returned.
        list.clear();
        for (String pkg : new String[]{"external", "internal"}) {
            try {
                // For suffix "SocialLoginService" this tries
                // com.dc.angry.api.service.external.ISocialLoginService, then the internal
                // package; the extras of each class found are appended in that order.
                Class<?> type = Class.forName("com.dc.angry.api.service." + pkg + ".I" + suffix);
                list.addAll(ServiceFinderProxy.getServiceDispatcher().getDefaultServiceContainer().getExtras(type));
            } catch (ClassNotFoundException ignored) {
                // no such service type in this build
            }
        }
        return list;
    }

    public static void showToast(String msg, Application application) {
        // Posting lets any thread call this; the toast is made on the main handler's thread.
        DianchuSdk.getInstance().getMainHandler().post(() -> Toast.makeText(application, msg, Toast.LENGTH_SHORT).show());
    }

    public static void showMessage(String title, String msg, Application application) {
        DianchuSdk.getInstance().getMainHandler().post(() -> {
            // The activity is read when the post runs; with none, only msg is shown as a toast and
            // the title is dropped.
            Activity activity = DianchuSdk.getInstance().getActivity();
            if (activity == null) {
                showToast(msg, application);
                return;
            }
            new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    /** The unfinished orders the pay flow left. */
    public static List<OrderInfo> queryOrders() {
        List<OrderInfo> orders = DianchuSdk.getInstance().getOrderInfos();
        // A null list becomes empty; otherwise a copy is returned, so callers' changes don't reach
        // the SDK's list.
        return orders == null ? new ArrayList<>() : new ArrayList<>(orders);
    }

    public static String getString(int resId) {
        return DianchuSdk.getInstance().getResources().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return DianchuSdk.getInstance().getResources().getStringArray(resId);
    }

    /** Closes the open behaviour trace, so its records are complete. */
    public static void flushLogs() {
        // Only ends a trace that has a name; with none open this does nothing.
        if (!TextUtils.isEmpty(BehaviorTools.currentEvent)) {
            BehaviorTools.endCurrentNamed("");
        }
    }
}
