/*
 * Records user-behavior tracking events for the SDK and sends each one as a JSON object under one
 * fixed event id through AKLogger.event. Each flow (login, pay, user center, addiction, account
 * cache) forms a trace. startEvent opens the trace, resets that flow's step counter and takes a
 * trace id from the starting bean's hashCode. processEvent, otherEvent and endEvent then stamp
 * each later bean with that trace id and the next step number. All counters, trace ids and the
 * current event are static fields shared by every caller; the synchronized methods lock on the
 * class. The log* helpers build a BehaviorBean and send it through processCurrent, so they report
 * under whatever event the last start or end left current.
 */
package com.dc.angry.plugin_lp_dianchu.behavior;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.plugin_lp_dianchu.mvvm.ErrorResponse;
import com.dc.angry.utils.log.Agl;

/**
 * 用户行为埋点
 */
public class BehaviorTools {
    /*****************************************************
     *
     * Event_ID
     *
     *****************************************************/
    public static final String EVENT_ID = "behavior_summary";


    /*****************************************************
     *
     * 业务方名称
     *
     *****************************************************/
    public static final String SDK_NAME = "dianchu_sdk";


    /*****************************************************
     *
     * 用户行为状态
     *
     *****************************************************/
    //一个请求的开始
    public static final String STATUS_START = "START";

    //请求中间产生的事件
    public static final String STATUS_PROCESSING = "PROCESSING";

    //行为过程中产生的状态
    public static final String STATUS_OTHER = "OTHER";

    //行为结束
    public static final String STATUS_END = "END";


    /*****************************************************
     *
     * 用户行为事件
     *
     *****************************************************/
    // 登录
    public static final String EVENT_LOGIN = "login";

    // 支付
    public static final String EVENT_PAY = "pay";

    // 用户中心
    public static final String EVENT_USER_CENTER = "user_center";

    // 防沉迷
    public static final String EVENT_ADDICTION = "addiction";

    // 账号缓存
    public static final String EVENT_ACCOUNT_CACHE = "account_cache";

    // 其他
    public static final String EVENT_OTHER = "other";


    /**
     * *****************************************************
     * <p>
     * 用户行为请求类型
     * <p>
     * *****************************************************
     */
    // 网络请求
    public static final String TYPE_REQUEST = "request";

    // 业务跳转
    public static final String TYPE_BUSINESS_JUMP = "business_jump";

    // 点击事件
    public static final String TYPE_CLICK = "click";

    // ui交互
    public static final String TYPE_UI = "ui";


    //当前事件
    public static String currentEvent = "";

    /**
     * Starting value for every step counter. A start record always carries 1, so the first step
     * logged after a start is 2.
     */
    public static final int DEFAULT_STEP = 1;

    /**
     * Per-flow step counters. startEvent resets a flow's counter to DEFAULT_STEP and updateStep
     * increments it. endEvent does not reset it, so it keeps growing until that flow is started
     * again.
     */
    public static int loginStep = DEFAULT_STEP;
    public static int payStep = DEFAULT_STEP;
    public static int userCenterStep = DEFAULT_STEP;
    public static int addictionStep = DEFAULT_STEP;
    public static int accountCacheStep = DEFAULT_STEP;

    /**
     * Per-flow trace ids, set by startEvent from the starting bean's hashCode. Each stays 0 until
     * its flow is first started and keeps its last value after the flow ends.
     */
    public static long loginTraceId;
    public static long payTraceId;
    public static long userCenterTraceId;
    public static long addictionTraceId;
    public static long accountCacheTraceId;

    /**
     * Step counter shared by all flows. Any startEvent resets it to 1, and updateStep increments
     * it for every record, even when the event matches no flow. As a result, interleaved login and
     * pay records share one sequence.
     */
    public static int totalStep;

    /*****************************************************
     *
     * 用户行为事件
     *
     *****************************************************/


    public static synchronized void startCurrent(BehaviorBean bean) {
        // Restarts a trace for the event already current. If currentEvent is empty, the start is
        // logged with an empty event and only the warning in startEvent flags it.
        startEvent(currentEvent, bean);
    }

    public static synchronized void startWithId(String pageId, String behaviorId) {
        startWithIdAndEvent(pageId, behaviorId, currentEvent);
    }

    public static synchronized void startWithIdAndEvent(String pageId, String behaviorId, String behaviorEvent) {
        BehaviorBean bean = new BehaviorBean(pageId);
        bean.behavior_id = behaviorId;
        startEvent(behaviorEvent, bean);
    }

    /**
     * Order matters here: totalStep and the flow's counter are reset before the bean is stamped,
     * so the logged start always reads single step 1 and total step 1.
     */
    public static synchronized void startEvent(String behaviorEvent, BehaviorBean bean) {
        totalStep = DEFAULT_STEP;
        bean.behaviorStatus = STATUS_START;
        bean.behaviorEvent = behaviorEvent;
        // Later *Current calls report under this event until endEvent clears it.
        currentEvent = behaviorEvent;

        // The trace id is the starting bean's hashCode widened to long, so two traces have
        // different ids only if their beans' hashCodes differ.
        long traceId = bean.hashCode();
        // An event outside the five known flows leaves all flow counters and trace ids unchanged.
        // It still resets totalStep and becomes the current event.
        if (EVENT_LOGIN.equals(behaviorEvent)) {
            loginStep = DEFAULT_STEP;
            loginTraceId = traceId;
        } else if (EVENT_PAY.equals(behaviorEvent)) {
            payStep = DEFAULT_STEP;
            payTraceId = traceId;
        } else if (EVENT_USER_CENTER.equals(behaviorEvent)) {
            userCenterStep = DEFAULT_STEP;
            userCenterTraceId = traceId;
        } else if (EVENT_ADDICTION.equals(behaviorEvent)) {
            addictionStep = DEFAULT_STEP;
            addictionTraceId = traceId;
        } else if (EVENT_ACCOUNT_CACHE.equals(behaviorEvent)) {
            accountCacheStep = DEFAULT_STEP;
            accountCacheTraceId = traceId;
        }

        bean.singleStep = DEFAULT_STEP;
        bean.traceId = traceId;
        bean.totalStep = totalStep;
        // An empty event only triggers a warning; the record is still sent.
        if (TextUtils.isEmpty(bean.behaviorEvent)) {
            Agl.w("dianchuSDK>>>: behaviorEvent can not be null ...");
        }
        // The bean is serialized to a JSON string and parsed back into a JSONObject, the form
        // passed to AKLogger.event here along with fixed class and file tags.
        AKLogger.event(SDK_NAME, EVENT_ID, JSON.parseObject(JSON.toJSONString(bean)),
                "com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools", "BehaviorTools.java", 121);
    }

    /**
     * Logs a step under the current event. If no event is current (an empty string after
     * endEvent), updateStep matches no flow, and the record gets trace id 0 and single step 0.
     */
    public static synchronized void processCurrent(BehaviorBean bean) {
        processEvent(currentEvent, bean);
    }

    /**
     * Unlike startEvent, this leaves currentEvent unchanged, so logging a step for another flow
     * does not switch the current flow.
     */
    public static synchronized void processEvent(String behaviorEvent, BehaviorBean bean) {
        bean.behaviorStatus = STATUS_PROCESSING;
        updateStep(bean, behaviorEvent);
        if (TextUtils.isEmpty(bean.behaviorEvent)) {
            Agl.w("dianchuSDK>>>: behaviorEvent can not be null ...");
        }
        AKLogger.event(SDK_NAME, EVENT_ID, JSON.parseObject(JSON.toJSONString(bean)),
                "com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools", "BehaviorTools.java", 135);
    }

    /**
     * Stamps the bean the same way as processEvent, but with OTHER status and without the
     * empty-event warning.
     */
    public static synchronized void otherEvent(String behaviorEvent, BehaviorBean bean) {
        bean.behaviorStatus = STATUS_OTHER;
        updateStep(bean, behaviorEvent);
        AKLogger.event(SDK_NAME, EVENT_ID, JSON.parseObject(JSON.toJSONString(bean)),
                "com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools", "BehaviorTools.java", 141);
    }

    public static synchronized void endCurrent(BehaviorBean bean) {
        endEvent(currentEvent, bean);
    }

    /**
     * Ends the current trace with a bean that holds only the page id; endEvent overwrites its
     * behavior id.
     */
    public static synchronized void endCurrentNamed(String pageId) {
        BehaviorBean bean = new BehaviorBean(pageId);
        endCurrent(bean);
    }

    /**
     * Any behavior id the caller set is replaced by BEHAVIOR_9999, so end records differ only by
     * page id, event and trace.
     */
    public static synchronized void endEvent(String behaviorEvent, BehaviorBean bean) {
        bean.behaviorStatus = STATUS_END;
        bean.behavior_id = BehaviorIds.BEHAVIOR_9999;
        bean.behaviorEvent = behaviorEvent;
        // 判断是否是账号缓存事件 如果是账号缓存事件，不置空currentEvent
        if (!EVENT_ACCOUNT_CACHE.equals(behaviorEvent)) {
            // Clearing currentEvent here does not affect this record, because updateStep uses the
            // parameter, not currentEvent. Account-cache ends keep the current event so that later
            // *Current calls continue that trace.
            currentEvent = "";
        }
        // Example: a login start gives loginStep 1 and totalStep 1. Two logRequest calls then log
        // steps 2 and 3, and endEvent("login", bean) logs singleStep 4 and totalStep 4.
        updateStep(bean, behaviorEvent);
        AKLogger.event(SDK_NAME, EVENT_ID, JSON.parseObject(JSON.toJSONString(bean)),
                "com.dc.angry.plugin_lp_dianchu.behavior.BehaviorTools", "BehaviorTools.java", 162);
    }


    /*****************************************************
     *
     * 用户行为点 API
     *
     *****************************************************/


    /*****************************************************
     *
     * 1.网络请求
     *
     *****************************************************/
    //默认网络请求站一个单独的逻辑
    // 记录一个请求 比如登录某一个方法去发送了一次登录请求
    public static void logRequest(final String pageId, final String requestPath, final String behaviorId) {
        // Logs a request-type step under the current event, with the bean's other fields as the
        // constructor sets them.
        BehaviorBean bean = new BehaviorBean(pageId, requestPath, TYPE_REQUEST, behaviorId);
        processCurrent(bean);
    }

    public static void logRequestAccount(String pageId, String requestPath, String behaviorId, String account) {
        // Passes an empty loginAndPayType.
        logRequestFull(pageId, requestPath, behaviorId, "", account);
    }

    // 记录一个请求 比如登录某一个方法去发送了一次登录请求
    public static void logRequestFull(String pageId, String requestPath, String behaviorId, String loginAndPayType, String account) {
        BehaviorBean bean = new BehaviorBean(pageId, requestPath, TYPE_REQUEST, behaviorId);
        bean.loginAndPayType = loginAndPayType;
        // The account is set even when it is null or empty, unlike in logRequestOptionalAccount.
        bean.account = account;
        processCurrent(bean);
    }

    // 记录一个请求 比如登录某一个方法去发送了一次登录请求
    public static void logRequestWithType(String pageId, String requestPath, String behaviorId, String loginAndPayType) {
        BehaviorBean bean = new BehaviorBean(pageId, requestPath, TYPE_REQUEST, behaviorId);
        bean.loginAndPayType = loginAndPayType;
        processCurrent(bean);
    }

    // 记录一个请求 比如登录某一个方法去发送了一次登录请求
    public static void logRequestOptionalAccount(final String pageId, final String requestPath, final String behaviorId, final String loginAndPayType, String account) {
        BehaviorBean bean = new BehaviorBean(pageId, requestPath, TYPE_REQUEST, behaviorId);
        bean.loginAndPayType = loginAndPayType;
        // A null or empty account leaves whatever value the constructor gave the bean.
        if (!TextUtils.isEmpty(account)) {
            bean.account = account;
        }
        processCurrent(bean);
    }

    // 记录一个请求 比如登录某一个方法去发送了一次登录请求
    public static void logRequestStarted(String pageId, String requestPath) {
        // Always tags the request with BEHAVIOR_0200, whatever the caller passes in requestPath.
        BehaviorBean bean = new BehaviorBean(pageId, requestPath, TYPE_REQUEST, BehaviorIds.BEHAVIOR_0200);
        processCurrent(bean);
    }

    // 记录一个请求错误的请求
    public static long logRequestError(final ErrorResponse response, String pageId) {
        // response must not be null, since its requestPath, body and code are read directly. The
        // behavior id defaults to BEHAVIOR_0400.
        BehaviorBean bean = new BehaviorBean(pageId, response.requestPath, TYPE_REQUEST, BehaviorIds.BEHAVIOR_0400);
        bean.errorMsg = response.body;

        if (response.code == -3) {//封禁账号
            bean.behavior_id = BehaviorIds.BEHAVIOR_0401;
        }

        processCurrent(bean);
        // Returns the trace id that updateStep assigned: the current flow's trace id, or 0 when no
        // known event is current.
        return bean.traceId;
    }


    /*****************************************************
     *
     * 2.点击事件
     *
     *****************************************************/
    // 点击事件
    public static void logClick(String pageId, String behaviorId) {
        // Logs a click step with only the page and behavior ids set.
        BehaviorBean bean = new BehaviorBean(pageId);
        bean.behavior_id = behaviorId;
        bean.behaviorType = TYPE_CLICK;
        processCurrent(bean);
    }


    /*****************************************************
     *
     * 3.业务跳转
     *
     *****************************************************/
    // 业务跳转
    public static void logJumpSimple(String pageId, String behaviorId) {
        // Passes an empty loginAndPayType.
        logBusinessJump(pageId, behaviorId, "");
    }

    // 业务跳转 登录or注册
    public static void logBusinessJump(String pageId, String behaviorId, String loginAndPayType) {
        BehaviorBean bean = new BehaviorBean(pageId);
        bean.behavior_id = behaviorId;
        bean.behaviorType = TYPE_BUSINESS_JUMP;
        bean.loginAndPayType = loginAndPayType;
        processCurrent(bean);
    }


    public static void updateStep(BehaviorBean bean, String behaviorEvent) {
        // Incremented before anything is stamped, so after a start at 1 the first logged step
        // reads 2.
        totalStep++;//每次完成后自增
        int singleStep = 0;
        long traceId = 0L;

        // The string literals match the EVENT_* constants. An unmatched event leaves singleStep
        // and traceId at 0 while totalStep still counts up.
        if ("login".equals(behaviorEvent)) {
            loginStep++;
            traceId = BehaviorTools.loginTraceId;
            singleStep = loginStep;
        } else if ("pay".equals(behaviorEvent)) {
            payStep++;
            traceId = payTraceId;
            singleStep = payStep;
        } else if ("user_center".equals(behaviorEvent)) {
            userCenterStep++;
            traceId = userCenterTraceId;
            singleStep = userCenterStep;
        } else if ("addiction".equals(behaviorEvent)) {
            addictionStep++;
            traceId = addictionTraceId;
            singleStep = addictionStep;
        } else if ("account_cache".equals(behaviorEvent)) {
            accountCacheStep++;
            traceId = accountCacheTraceId;
            singleStep = accountCacheStep;
        }

        // Overwrites whatever event, trace and step values the bean held, so callers need not set
        // them.
        bean.totalStep = totalStep;
        bean.behaviorEvent = behaviorEvent;
        bean.traceId = traceId;
        bean.singleStep = singleStep;
    }
}
