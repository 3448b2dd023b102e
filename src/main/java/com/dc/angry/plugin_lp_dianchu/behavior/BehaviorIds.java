/*
 * Defines the string ids that the behavior-tracking code puts into each logged record, as either a
 * behavior id or a page id. BEHAVIOR_* constants name single steps, clicks, dialogs and callbacks,
 * and PAGE_* constants name screens and entry paths. BehaviorTools also fixes some of them itself:
 * BEHAVIOR_9999 on every end record, BEHAVIOR_0200 in logRequestStarted, and BEHAVIOR_0400 or
 * BEHAVIOR_0401 in logRequestError. Almost every value is the constant's own name in lower case,
 * so a logged string maps straight back to its constant. The exceptions are PAGE_040_B and
 * PAGE_040_C, which hold the same string as PAGE_040. The banner comments only group the constants
 * by the class or flow they belong to; they have no effect on the values, and the numbering does
 * not follow declaration order.
 */
package com.dc.angry.plugin_lp_dianchu.behavior;

/**
 * As an interface, every field here is implicitly public, static and final, so the written
 * modifiers add nothing and the type holds no state. Code can read the ids as BehaviorIds.X or by
 * implementing the interface. Each value is a plain String, so any id can be passed wherever
 * BehaviorTools takes a behaviorId or pageId argument.
 */
public interface BehaviorIds {

    //*************************************************************
    // LoadingActivity
    //*************************************************************
    //启动SplashActivity与LoadingActivity之间的时间差
    public static final String BEHAVIOR_0000 = "behavior_0000";

    //初始化开始
    public static final String BEHAVIOR_0001 = "behavior_0001";

    //初始化结束
    public static final String BEHAVIOR_0002 = "behavior_0002";

    //*************************************************************
    // MainPluginLpDianchu
    //*************************************************************
    //callback login
    public static final String BEHAVIOR_0010 = "behavior_0010";

    //callback logout
    public static final String BEHAVIOR_0011 = "behavior_0011";

    //callback pay
    public static final String BEHAVIOR_0012 = "behavior_0012";

    //*************************************************************
    // DialogController 游客切换账号弹窗
    //*************************************************************
    //游客提示弹窗
    public static final String BEHAVIOR_6005 = "behavior_6005";

    //展示用户协议弹窗
    public static final String BEHAVIOR_6006 = "behavior_6006";

    //游客切换账号弹窗
    public static final String BEHAVIOR_6007 = "behavior_6007";

    //完善信息引导弹窗
    public static final String BEHAVIOR_6008 = "behavior_6008";

    //实名认证引导弹窗
    public static final String BEHAVIOR_6009 = "behavior_6009";

    //实名认证弹窗
    public static final String BEHAVIOR_6010 = "behavior_6010";

    //温馨提示弹窗  账号未激活
    public static final String BEHAVIOR_6011 = "behavior_6011";

    //温馨提示弹窗  账号已绑定？再次登录确认
    public static final String BEHAVIOR_6012 = "behavior_6012";

    //温馨提示弹窗  账号未激活  手机
    public static final String BEHAVIOR_6013 = "behavior_6013";

    //温馨提示弹窗  账号注册选择提示
    public static final String BEHAVIOR_6014 = "behavior_6014";

    //温馨提示弹窗  账号注册选择提示 邮箱
    public static final String BEHAVIOR_6015 = "behavior_6015";

    //温馨提示弹窗  游客登陆切换账号成功
    public static final String BEHAVIOR_6016 = "behavior_6016";

    //温馨提示弹窗  指纹登陆
    public static final String BEHAVIOR_6017 = "behavior_6017";

    //温馨提示弹窗  提示绑定手机号
    public static final String BEHAVIOR_6018 = "behavior_6018";

    //温馨提示弹窗  提示绑定手机号确认
    public static final String BEHAVIOR_6019 = "behavior_6019";

    //温馨提示弹窗  提示绑定邮箱号
    public static final String BEHAVIOR_6020 = "behavior_6020";

    //温馨提示弹窗  提示绑定邮箱号确认
    public static final String BEHAVIOR_6021 = "behavior_6021";

    //温馨提示弹窗  退出登录提示
    public static final String BEHAVIOR_6022 = "behavior_6022";

    //弹出验证码窗口
    public static final String BEHAVIOR_6023 = "behavior_6023";

    //温馨提示弹窗  忘记密码账号没有绑定
    public static final String BEHAVIOR_6024 = "behavior_6024";

    //温馨提示弹窗  忘记密码账号没有绑定邮箱
    public static final String BEHAVIOR_6025 = "behavior_6025";

    //温馨提示弹窗  忘记密码账号绑定了邮箱重新登录
    public static final String BEHAVIOR_6026 = "behavior_6026";

    //温馨提示弹窗  忘记密码账号绑定了邮箱但是绑定其他第三方平台
    public static final String BEHAVIOR_6027 = "behavior_6027";

    //温馨提示弹窗  忘记密码绑定了手机号
    public static final String BEHAVIOR_6028 = "behavior_6028";

    //温馨提示弹窗  忘记密码绑定了手机号但是绑定了其他第三方平台
    public static final String BEHAVIOR_6029 = "behavior_6029";

    //温馨提示弹窗  忘记密码没有绑定第三方
    public static final String BEHAVIOR_6030 = "behavior_6030";

    //*************************************************************
    // LoginController Abs
    //*************************************************************
    //onStart
    public static final String BEHAVIOR_0013 = "behavior_0013";

    //onSdkInitSuccess
    public static final String BEHAVIOR_0014 = "behavior_0014";

    //onSdkInitFailure
    public static final String BEHAVIOR_0015 = "behavior_0015";

    //onLogout
    public static final String BEHAVIOR_0016 = "behavior_0016";

    //onLoginSuccess
    public static final String BEHAVIOR_0017 = "behavior_0017";

    //onLoginFailure
    public static final String BEHAVIOR_0018 = "behavior_0018";

    //*************************************************************
    // loading
    //*************************************************************
    //回调给业务方初始化完成
    public static final String BEHAVIOR_0004 = "behavior_0004";

    //普通切换账号埋点
    public static final String BEHAVIOR_9999 = "behavior_9999";

    //游客转正式账号埋点 (不展示loading)
    //moveGuest2Register
    public static final String BEHAVIOR_0200 = "behavior_0200";

    //游客转正式账号失败埋点 (不展示loading 不回调business)
    public static final String BEHAVIOR_0400 = "behavior_0400";

    //被禁账号游客重新登录失败show error
    public static final String BEHAVIOR_0401 = "behavior_0401";

    //实名认证
    //validNameAndId
    public static final String BEHAVIOR_0500 = "behavior_0500";

    //getIdValidCode
    public static final String BEHAVIOR_0600 = "behavior_0600";

    //*************************************************************
    // LoginXXX
    //*************************************************************
    //点击了手机号注册登录按钮
    public static final String BEHAVIOR_0095 = "behavior_0095";

    //点击了手机号注册
    public static final String BEHAVIOR_0096 = "behavior_0096";

    //点击了邮箱注册登录按钮
    public static final String BEHAVIOR_0097 = "behavior_0097";

    //点击了邮箱注册
    public static final String BEHAVIOR_0098 = "behavior_0098";

    //点击了游客注册
    public static final String BEHAVIOR_0099 = "behavior_0099";

    //点击了登录
    public static final String BEHAVIOR_1012 = "behavior_1012";

    //点击了获取验证码
    public static final String BEHAVIOR_1019 = "behavior_1019";

    //*************************************************************
    // 001 LoadingActivity
    //*************************************************************
    //页面初始化sdk
    public static final String BEHAVIOR_0100 = "behavior_0100";

    //*************************************************************
    // 002 LoginController Abs
    //*************************************************************
    //登录
    public static final String BEHAVIOR_6000 = "behavior_6000";

    //注册
    public static final String BEHAVIOR_6001 = "behavior_6001";

    //注册
    public static final String BEHAVIOR_6002 = "behavior_6002";

    //注册
    public static final String BEHAVIOR_6003 = "behavior_6003";

    //注册
    public static final String BEHAVIOR_6004 = "behavior_6004";

    //*************************************************************
    // 003 自动登录
    //*************************************************************
    public static final String BEHAVIOR_6056 = "behavior_6056";

    /**
     * This id and the one above make up the auto-login group. Neither has a description of its
     * own, so the group banner is the only note on what they mark.
     */
    public static final String BEHAVIOR_6057 = "behavior_6057";

    //*************************************************************
    // 004 指纹登录
    //*************************************************************
    public static final String BEHAVIOR_6058 = "behavior_6058";

    /**
     * Second of the two fingerprint-login ids under the banner above. Like the auto-login pair, it
     * has no per-id description.
     */
    public static final String BEHAVIOR_6059 = "behavior_6059";

    //*************************************************************
    // 005 手机号注册登录
    //*************************************************************
    public static final String BEHAVIOR_6060 = "behavior_6060";

    /**
     * The phone-number registration and login group runs from 6060 to 6069 with no per-id
     * comments. For example, BehaviorTools.logClick(pageId, BEHAVIOR_6061) logs a PROCESSING
     * record with behavior_id "behavior_6061" and behaviorType "click", under whichever event
     * BehaviorTools currently holds.
     */
    public static final String BEHAVIOR_6061 = "behavior_6061";

    public static final String BEHAVIOR_6062 = "behavior_6062";

    public static final String BEHAVIOR_6063 = "behavior_6063";

    /**
     * As another example, BehaviorTools.logRequest(pageId, path, BEHAVIOR_6064) logs a record of
     * type "request" with this id. Its trace id and step come from the current event's counters.
     */
    public static final String BEHAVIOR_6064 = "behavior_6064";

    public static final String BEHAVIOR_6065 = "behavior_6065";

    public static final String BEHAVIOR_6066 = "behavior_6066";

    /**
     * Only the string value reaches the log. Renaming a constant changes nothing that is recorded,
     * but editing its value changes what every record using it reports.
     */
    public static final String BEHAVIOR_6067 = "behavior_6067";

    public static final String BEHAVIOR_6068 = "behavior_6068";

    /**
     * Last id of the phone-number group.
     */
    public static final String BEHAVIOR_6069 = "behavior_6069";

    //*************************************************************
    // 006 邮箱登录
    //*************************************************************
    public static final String BEHAVIOR_6070 = "behavior_6070";

    /**
     * Start of the email-login group. Ids in this file appear only on start, processing and other
     * records: BehaviorTools.endEvent replaces any behavior id with BEHAVIOR_9999.
     */
    public static final String BEHAVIOR_6072 = "behavior_6072";

    public static final String BEHAVIOR_6073 = "behavior_6073";

    /**
     * Passed as BehaviorTools.startWithIdAndEvent(pageId, BEHAVIOR_6073, EVENT_LOGIN), this id
     * would open a new login trace. The first record would carry this id, with single step and
     * total step both 1.
     */
    public static final String BEHAVIOR_6074 = "behavior_6074";

    public static final String BEHAVIOR_6075 = "behavior_6075";

    /**
     * Last email-group id without a description.
     */
    public static final String BEHAVIOR_6076 = "behavior_6076";

    //手机号正在注册
    public static final String BEHAVIOR_6077 = "behavior_6077";

    //*************************************************************
    // 页面入口
    //*************************************************************
    //A 业务通过dianchu登录或者支付 1.客户端初始化完成第一环节
    public static final String PAGE_001 = "page_001";

    //A 业务通过dianchu登录或者支付 2.sdk业务调用
    public static final String PAGE_002 = "page_002";

    //B 业务通过dianchu登录 1.客户端初始化完成第一环节
    public static final String PAGE_003 = "page_003";

    //C 悬浮球调用 1.客户端初始化完成第一环节
    public static final String PAGE_004 = "page_004";

    //C 悬浮球调用 2.sdk业务调用
    public static final String PAGE_005 = "page_005";

    //*************************************************************
    // PageController
    //*************************************************************
    //自动登陆失败，展示登录界面
    public static final String BEHAVIOR_6031 = "behavior_6031";

    //点击手机号快捷登陆
    public static final String BEHAVIOR_6032 = "behavior_6032";

    //快捷登陆弹窗 提示绑定手机号
    public static final String BEHAVIOR_6032_1 = "behavior_6032_1";

    //注册手机号
    public static final String BEHAVIOR_6033 = "behavior_6033";

    //点击邮箱快捷登录
    public static final String BEHAVIOR_6034 = "behavior_6034";

    //忘记密码
    public static final String BEHAVIOR_6035 = "behavior_6035";

    //自动登录的时候 用户已经不存在登录状态
    public static final String BEHAVIOR_6036 = "behavior_6036";

    //停止登录
    public static final String BEHAVIOR_6037 = "behavior_6037";

    //用户切换账号
    public static final String BEHAVIOR_6038 = "behavior_6038";

    //登录过程中弹窗
    public static final String BEHAVIOR_6039 = "behavior_6039";

    //悬浮球 - 切换按钮
    public static final String BEHAVIOR_6040 = "behavior_6040";

    //登录校验弹窗 - 切换按钮
    public static final String BEHAVIOR_6041 = "behavior_6041";

    //体验账号 - 快捷登录
    public static final String BEHAVIOR_6042 = "behavior_6042";

    //体验账号弹窗
    public static final String BEHAVIOR_6043 = "behavior_6043";

    //支付过程中弹窗
    public static final String BEHAVIOR_6044 = "behavior_6044";

    //找不到支付回调
    public static final String BEHAVIOR_6045 = "behavior_6045";

    //游客成功转正式，并登录成功
    public static final String BEHAVIOR_6046 = "behavior_6046";

    //游客转正式账号失败弹窗
    public static final String BEHAVIOR_6047 = "behavior_6047";

    //游客转正式账号失败提示，点击“绑定”按钮录
    public static final String BEHAVIOR_6048 = "behavior_6048";

    //游客转正式账号失败提示，点击“重新登录”按钮
    public static final String BEHAVIOR_6049 = "behavior_6049";

    //体验账号登录过程中弹窗
    public static final String BEHAVIOR_6050 = "behavior_6050";

    //悬浮球-点击头像
    public static final String BEHAVIOR_6051 = "behavior_6051";

    //退出登录完成
    public static final String BEHAVIOR_6052 = "behavior_6052";

    //退出登录失败
    public static final String BEHAVIOR_6053 = "behavior_6053";

    //退出登录过程中弹窗
    public static final String BEHAVIOR_6054 = "behavior_6054";

    //获取用户信息失败
    public static final String BEHAVIOR_6055 = "behavior_6055";

    //RealNameFragment
    public static final String PAGE_035 = "page_035";

    //LoginFastFragment
    public static final String PAGE_036 = "page_036";

    //LoginEmailFragment
    public static final String PAGE_037 = "page_037";

    //LoginPassRegFragment
    public static final String PAGE_038 = "page_038";

    //LoginPassFragment
    public static final String PAGE_039 = "page_039";

    //FindPassFragment
    public static final String PAGE_040 = "page_040";

    //FindPassFragment
    public static final String PAGE_040_B = "page_040";

    //FindPassFragment
    public static final String PAGE_040_C = "page_040";

    //*************************************************************
    // Page 每个页面的入口进行记录 用于登录拿pageId
    //*************************************************************
    // fragment_float_container_layout.xml
    public static final String PAGE_006 = "page_006";

    // fragment_plugin_activator.xml'_3
    public static final String PAGE_007 = "page_007";

    // fragment_login_email.xml
    public static final String PAGE_008 = "page_008";

    // fragment_login_email_pass.xml
    public static final String PAGE_009 = "page_009";

    // fragment_login_email_reg.xml
    public static final String PAGE_010 = "page_010";

    // fragment_user_agreement.xml'_2
    public static final String PAGE_011 = "page_011";

    // fragment_find_pass.xml'_1'_2
    public static final String PAGE_012 = "page_012";

    // fragment_guide_complete_id.xml'_2
    public static final String PAGE_013 = "page_013";

    // fragment_guide_complete_info.xml'_2
    public static final String PAGE_014 = "page_014";

    // fragment_login_fast.xml
    public static final String PAGE_015 = "page_015";

    // fragment_login_phone_pass.xml
    public static final String PAGE_016 = "page_016";

    // fragment_login_select_active.xml_1
    public static final String PAGE_017 = "page_017";

    // fragment_nocellphone
    public static final String PAGE_018 = "page_018";

    // fragment_phone_register_unkonwn
    public static final String PAGE_019 = "page_019";

    // fragment_register_fragment
    public static final String PAGE_020 = "page_020";

    // fragment_user_agreement'_3
    public static final String PAGE_021 = "page_021";

    // fragment_activator_loading_layout
    public static final String PAGE_022 = "page_022";

    // fragment_find_pass'_4
    public static final String PAGE_023 = "page_023";

    // fragment_reset_email_pass
    public static final String PAGE_024 = "page_024";

    // fragment_reset_phone_pass
    public static final String PAGE_025 = "page_025";

    // fragment_guide_complete_id'_1
    public static final String PAGE_026 = "page_026";

    // fragment_guide_complete_info'_1
    public static final String PAGE_027 = "page_027";

    // fragment_user_agreement
    public static final String PAGE_028 = "page_028";

    // fragment_user_agreement'_2
    public static final String PAGE_029 = "page_029";

    // fragment_loading_layout
    public static final String PAGE_030 = "page_030";

    //当接口返回的手机号登录成功，并且状态为注册的时候，记录一次页面 作为页面路径 因为不返回结果，所以前面不能明确走的哪个页面 此时走phoneregfragment
    public static final String PAGE_034 = "page_034";

}
