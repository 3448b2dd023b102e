/*
 * Defines the event ids that go with the category strings in EventActionType when events are
 * logged through AKLogger.event. Each nested interface groups the ids for one category, and
 * interface fields are implicitly public static final constants. PayEventDelegate reads the ids in
 * EventActionId.pay and always pairs them with EventActionType.pay. Most groups form each id from
 * a group prefix and a number. The login and ad groups use descriptive words instead.
 */
package com.dc.angry.abstraction.impl.log.operator;

public interface EventActionId {

    /**
     * Values run "init_2000" to "init_2012" in order, so each init id is distinct.
     */
    interface init {
        String init_start = "init_2000";
        String init_base_end = "init_2001";
        String init_gateway_success = "init_2002";
        String init_gateway_failed = "init_2003";
        String init_finish = "init_2004";
        String init_initializeSDK_start = "init_2005";
        String init_initializeSDK_success = "init_2006";
        String init_initializeSDK_failed = "init_2007";
        String init_initializeSDKWithMigrate_start = "init_2008";
        String init_initializeSDKWithMigrate_success = "init_2009";
        String init_initializeSDKWithMigrate_failed = "init_2010";
        String init_game_gateway_success = "init_2011";
        String init_game_gateway_failed = "init_2012";
    }


    /**
     * Stage ids run from "pay_1000" to "pay_1029", and outcome ids are "pay_1996" to "pay_1999".
     * In PayEventDelegate, create_order_failed is shared by three methods, check_order_failed by
     * two and pay_process_start by three, so the event description is what tells those calls
     * apart.
     */
    interface pay {
        String param_error = "pay_1000";
        String not_login = "pay_1001";
        String pay_process_start = "pay_1002";
        String client_not_install = "pay_1003";
        String start_connect_third = "pay_1004";
        String connect_third_failed = "pay_1005";
        String start_query_unconsumed_order = "pay_1006";
        String query_unconsumed_order_failed = "pay_1007";
        String exist_unconsumed_order = "pay_1008";
        String start_create_order = "pay_1009";
        String create_order_success = "pay_1010";
        String create_order_failed = "pay_1011";
        String start_third_pay = "pay_1012";
        String third_pay_success = "pay_1013";
        String third_pay_failed = "pay_1014";
        String third_pay_canceled = "pay_1015";
        String start_check_order = "pay_1016";
        String check_order_success = "pay_1017";
        String check_order_failed = "pay_1018";
        String start_consume_third_order = "pay_1019";
        String consume_third_order_failed = "pay_1020";
        String consume_third_order_success = "pay_1021";
        //未消耗订单
        String consumed_process_start = "pay_1022";
        String consumed_start_query_unconsumed_order = "pay_1023";
        String consumed_query_unconsumed_order_failed = "pay_1024";
        String consumed_not_exist_unconsumed_order = "pay_1025";
        String start_check_unconsumed_order = "pay_1026";
        String check_unconsumed_order_success = "pay_1027";
        String check_unconsumed_order_fail = "pay_1028";
        String third_pay_outapp_success = "pay_1029";
        //总结
        String consumed_process_success = "pay_1996";
        String consumed_process_failed = "pay_1997";
        String pay_process_success = "pay_1998";
        String pay_process_failed = "pay_1999";
    }

    /**
     * These values are plain words rather than a prefix and a number. login_token ("tokenLogin")
     * and email_login ("emailLogin") do not start with "login_", so a log search on that prefix
     * will not match them.
     */
    interface login {
        String login_start = "login_start";
        String login_token = "tokenLogin";
        String email_login = "emailLogin";
        String login_anti_start = "login_anti_start";
        String login_anti_success = "login_anti_success";
        String login_anti_err = "login_anti_err";
        String login_helper_start = "login_helper_start";
        String login_helper_success = "login_helper_success";
        String login_third_start = "login_third_start";
        String login_third_success = "login_third_success";
        String login_third_error = "login_third_error";
        String login_success = "login_success";
        String login_userState_logout = "login_userState_logout";
        String login_userState_login = "login_userState_login";
        String login_err = "login_err";
    }

    /**
     * Ad ids are plain words. The two admob entries start with "admob_" rather than "ad_".
     */
    interface ad {
        String ad_no_cached = "ad_no_cached";
        String ad_start_preload = "ad_start_preload";
        String ad_cache = "ad_cache";
        String admob_ad_open_fail = "admob_ad_open_fail";
        String admob_ad_open_success = "admob_ad_open_success";
        String ad_show_start = "ad_show_start";
        String ad_show_result = "ad_show_result";
        String ad_check_expired = "ad_check_expired";
        String ad_change_status = "ad_change_status";
        String ad_google_loaded = "ad_google_loaded";

    }

    /**
     * The launch ids use 3000 and 3001, the same numbers as the first two email ids, but their
     * different prefixes keep the full strings distinct.
     */
    interface launch{
        String launch_start = "launch_3000";
        String launch_visible = "launch_3001";
    }


    /**
     * The email ids run from "email_3000" to "email_3007". Their names all describe error cases.
     */
    interface email{
        String email_verity_code_error = "email_3000";
        String email_bind_error = "email_3001";
        String email_check_old_email_error = "email_3002";
        String email_change_email_error = "email_3003";
        String email_reset_password_error = "email_3004";
        String email_get_email_bind_list_error = "email_3005";
        String email_get_check_email_bind_error = "email_3006";
        String email_get_user_info_error = "email_3007";
    }
}
