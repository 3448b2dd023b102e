/*
 * Holds the SDK's integer error codes and the string keys for error fields. Codes have six digits:
 * the first three pick a group and the last three pick an error within it. For example, 906012 is
 * group 906 (pay), entry 012, pay_check_order_pcenter_error. Main codes use groups 901 to 911,
 * common codes 999, special codes 998, and sub codes 801 to 814 plus 899. Several groups end with
 * a 999 entry for unknown errors, such as 901999 and 906999.
 */
package com.dc.angry.base.global.constants;

public interface CONST_ERROR {
    /**
     * Key strings for error fields. Three of them use snake_case (sub_code, sub_message,
     * trace_id), and lookups by these strings are case-sensitive.
     */
    interface key {
        String code = "code";
        String message = "message";
        String payload = "payload";
        String subCode = "sub_code";
        String subMessage = "sub_message";
        String stack = "stack";
        String traceId = "trace_id";
    }

    /**
     * Top-level codes by feature group: 901 login, 902 account, 903 ad, 904 gateway, 905 package,
     * 906 pay, 907 share, 908 auth, 909 customer service, 910 net, 911 translate. Entries are not
     * kept in numeric order (901005 comes before 901001). Java accepts duplicate constant values,
     * so check each new value against the whole group by hand.
     */
    interface code_main {
        int login_authenticate_error = 901005;
        int login_account_unregister = 901006;
        int login_unknown_error = 901999;
        int login_social_error = 901001;
        int login_social_cancel = 901002;
        int login_ucenter_error = 901003;
        int login_gateway_error = 901004;
        int account_user_not_login = 902001;
        int account_ucenter_error = 902002;
        int account_refresh_token_empty = 902003;
        int account_session_token_invalid = 902004;
        int account_gateway_error = 902005;
        int account_platform_not_found = 902006;
        int account_social_error = 902007;
        int account_social_canceled = 902008;
        int account_email_verity_code_error = 902009;
        int account_email_bind_error = 902010;
        int account_check_oldmail_error = 902011;
        int account_change_email_error = 902012;
        int account_reset_pw_error = 902013;
        int account_get_bind_list_error = 902014;
        int account_check_email_isbind_error = 902015;
        int account_get_userinfo_error = 902016;
        int account_user_not_unregister = 902017;
        int account_user_unregister = 902018;
        int account_unregister_device_mismatch = 902019;
        int account_unknown_error = 902999;
        int ad_param_error = 903001;
        int ad_not_ready = 903002;
        int ad_not_permit_reward = 903003;
        int ad_playback_failed = 903004;
        int ad_user_cancel_watch = 903005;
        int ad_unknown_error = 903999;
        int gateway_param_error = 904001;
        int gateway_connect_failed = 904002;
        int gateway_request_failed = 904003;
        int gateway_respond_error = 904004;
        int gateway_sdk_error = 904005;
        int gateway_unknown_error = 904999;
        /**
         * These two codes back PackageExFactory in IPackageInnerService.
         */
        int pkg_init_failed = 905001;
        int pkg_init_protocol_denied = 905002;
        int pay_param_error = 906001;
        int pay_not_login = 906002;
        int pay_connect_platform_failed = 906003;
        int pay_query_unconsumed_failed = 906004;
        int pay_product_unconsumed = 906005;
        int pay_create_order_user_limit = 906006;
        int pay_create_order_pcenter_error = 906007;
        int pay_create_order_token_error = 906008;
        int pay_create_order_gateway_error = 906009;
        int pay_platform_purchase_error = 906010;
        int pay_platform_purchase_canceled = 906011;
        int pay_check_order_pcenter_error = 906012;
        int pay_check_order_token_error = 906013;
        int pay_check_order_gateway_error = 906014;
        int pay_check_product_abnormal = 906015;
        int pay_unconsumed_pcenter_error = 906016;
        /**
         * This is the highest numbered pay entry; 906018 is the next unused value, since 906999
         * already names pay_unknown_error.
         */
        int pay_check_purchase_pending = 906017;
        int pay_unknown_error = 906999;
        int share_param_error = 907001;
        int share_social_error = 907002;
        int share_social_canceled = 907003;
        int share_unknown_error = 907999;
        int auth_social_error = 908001;
        int auth_social_canceled = 908002;
        int auth_ucenter_error = 908003;
        int auth_gateway_error = 908004;
        int auth_token_error = 908005;
        int auth_unknown_error = 908999;
        int customer_service_not_init = 909001;
        int customer_unread_message_error = 909002;
        int customer_unknown_error = 909999;
        /**
         * Groups 910 and 911 have no xxx999 unknown entry, unlike 901 to 904 and 906 to 909; group
         * 905 also lacks one.
         */
        int net_http_param_error = 910001;
        int net_request_failed = 910002;
        int net_download_param_failed = 910003;
        int net_download_failed = 910004;
        int translate_error = 911001;
    }

    /**
     * Common group 999. Its xxx999 entry, 999999, is also the highest code defined here.
     */
    interface code_common {
        int common_method_sync_error = 999001;
        int common_third_error = 999002;
        int common_trying_too_often_error = 999003;
        int common_ave_to_photo_error = 999004;
        int common_unknown_error = 999999;
    }

    /**
     * Group 998 holds only these two values. social_error 998001 and login_social_error 901001 are
     * different numbers, so a comparison must use the right group.
     */
    interface code_special {
        int social_error = 998001;
        int social_cancel = 998002;
    }

    /**
     * Second-level codes in the 8xx range, grouped by the block comments: 801 SDK, 802 gateway,
     * 803 and 804 retry and TCP, 807 HTTPS, 806 ping, 805 DNS, 811 custom, 810 init chain, 808
     * login, 809 pay, 812 share, 813 ad, 814 translate, 899 image and album. The blocks appear in
     * this order, not sorted by number.
     */
    interface code_sub {
        /*
         *  sdk错误
         */
        int sdk_encrypt_error = 801001;
        int sdk_decrypt_error = 801002;
        int sdk_compress_error = 801003;
        int sdk_decompress_error = 801004;

        /*
         *  网关错误
         */
         int gateway_user_network_unreachable = 802001;
         int gateway_connection_failed_when_insert_queue = 802002;
         int gateway_route_region_not_found = 802003;
         int gateway_route_server_data_error = 802004;
         int gateway_route_server_data_connect_failed = 802005;
         int gateway_route_config_data_connect_failed = 802006;
         int gateway_route_data_config_error = 802007;
         int gateway_route_gateway_respond_failed = 802008;
         int gateway_gateway_degrade_protocol_timeout = 802009;
         int gateway_connect_gateway_unknown_error = 802999;

        /*
         *  TCP错误
         */
        int gateway_retry_reject = 803001;
        int gateway_retry_already_exist = 803002;
        int gateway_tcp_preparing = 804001;
        int gateway_tcp_disconnect = 804002;
        int gateway_tcp_connect_timeout = 804003;
        int gateway_tcp_request_timeout = 804004;
        int gateway_tcp_exchange_respond_data_error = 804005;
        int gateway_tcp_send_exchange_data_error = 804006;
        int gateway_tcp_request_canceled = 804007;
        int gateway_ws_connect_failed = 804008;

        /*
         * Https请求错误
         */
        int gateway_https_request_failed = 807001;
        int gateway_https_request_unknown_error = 807999;

        /*
         * Ping错误
         */
        int gateway_ping_timeout = 806001;
        int gateway_ping_unknown_error = 806999;

        /*
         * DNS 解析错误
         */
        int gateway_dns_host_error = 805001;
        int gateway_dns_timeout = 805002;

        /*
         * 自定义错误
         */
        int custom_request_timeout = 811001;
        int custom_function_not_enable = 811002;
        int custom_frequent_error = 811003;

        /*
         * 初始化链错误
         */
        int init_json_io_error = 810001;
        int init_json_decrypt_error = 810002;
        int init_gateway_connect_failed = 810003;
        int init_unknown_error = 810999;

        /*
         * 登录错误
         */
        int login_google_account_nil = 808001;
        int login_huawei_intent_nil = 808002;
        int login_await_not_exhaust = 808003;
        int login_facebook_auth_failed = 808004;
        int login_refresh_token_empty = 808005;
        int login_client_not_installed = 808006;
        int login_third_init_failed = 808007;
        int login_result_error = 808008;
        int login_network_error = 808009;
        /*
         * 支付错误
         */
        int pay_huawei_intent_nil = 809001;
        int pay_product_id_not_found = 809002;
        int pay_product_id_nil = 809003;
		int pay_args_illegal = 809004;
        int pay_client_not_installed = 809005;
        int pay_await_not_exhaust = 809006;
        int pay_huawei_query_unknown_error = 809007;
        int pay_huawei_query_parse_error = 809008;
        int pay_connect_timeout_error = 809009;

        /*
         * 分享错误
         */
        int share_await_not_exhaust = 812001;
        int share_file_not_exist = 812002;
        int share_file_too_large = 812003;
        int share_file_social_is_empty = 812004;
        /**
         * 812005 has no entry; numbering inside a group can skip values.
         */
        int share_client_not_installed = 812006;
        int share_client_not_supported = 812007;
        int share_client_not_opened = 812008;
        /*
         * ad广告错误
         */
        int ad_not_cache = 813001;
        int ad_mismatch_error = 813002;

        /*
         * 翻译错误
         */
        int translate_param_error = 814001;


        /*
         * 图片 相册错误码
         */
        int common_sync_method_error = 899001;
        int common_save_to_photo_file_exist = 899002;
        int common_save_to_photo_permission_denied = 899003;
        int common_save_to_photo_unknown_error = 899004;
    }
}
