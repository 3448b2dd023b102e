/*
 * Declares customer support entry points: the staff window and single FAQ (both deprecated), the
 * FAQ list, and a general window chosen by an int type. It also declares unread and reply message
 * counts and a check for whether a window is showing. CustomerInfo carries the player, role,
 * server and language data passed to these calls. CustomerServiceExFactory builds
 * CustomerServiceEx with a fixed code and message per constant.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface ICustomerService {

    /**
     * As interface fields these are implicitly public static final, so callers and implementations
     * share the same values, 1 and 2.
     */
    int ROBOT = 1;
    int HUMAN = 2;

    @Deprecated
    void showStaffWindow (CustomerInfo cusInfo, Map<String, Object> tags);

    @Deprecated
    void showFAQ(CustomerInfo cusInfo, Map<String, Object> tags);

    void showFAQs(CustomerInfo cusInfo, Map<String, Object> tags);

    void showCustomerService(int type, CustomerInfo userInfo, Map<String, Object> tags);

    ITask<Integer> getUnreadMsgCount(CustomerInfo userInfo);

    boolean isWindowShowing();

    ITask<Integer> getReplyMessageCount(String num);

    class CustomerInfo {

        /**
         * Every field starts as an empty string except staffFlag, which starts as "1", so unset
         * fields read as empty strings rather than null.
         */
        public String staffFlag = "1";
        public String uid = "";
        public String roleName = "";
        public String roleId = "";
        public String serverId = "";
        public String serverName = "";
        public String vip = "";
        public String recharge = "";
        public String language = "";
        public String title = "";
        public String showId = "";
    }

    enum CustomerServiceExFactory implements IExFactory<CustomerServiceEx> {

        CUSTOMER_SERVICE_NOT_INIT(CONST_ERROR.code_main.customer_service_not_init, "调用获取未读消息数量接口时，客户服务还未初始化"),
        CUSTOMER_UNREAD_MESSAGE_ERROR(CONST_ERROR.code_main.customer_unread_message_error, "调用获取未读消息数量接口时，发生了异常"),

        CUSTOMER_UNKNOWN_ERROR(CONST_ERROR.code_main.customer_unknown_error, "SDK发生了未知异常");


        private final int    code;
        private final String message;

        CustomerServiceExFactory(final int code, final String message) {

            this.code = code;
            this.message = message;
        }

        @Override
        public CustomerServiceEx create(Throwable throwable, Integer subCode, String subMessage) {

            return new CustomerServiceEx(message, code, throwable, subCode, subMessage);
        }

        /**
         * As in the ad factory, the cause's text is extracted into subMessage and subCode stays
         * null.
         */
        @Override
        public CustomerServiceEx create(Throwable throwable) {

            return create(throwable, null, DcEx.extractSubMessage(throwable));
        }

        @Override
        public CustomerServiceEx create() {

            return create(null);
        }
    }

    class CustomerServiceEx extends DcEx {

        /**
         * The constructor is private, so outside this interface instances come from
         * CustomerServiceExFactory.create.
         */
        private CustomerServiceEx(String message, int code, Throwable throwable, Integer subCode, String subMessage) {

            super(message, code, throwable, subCode, subMessage);
        }
    }

}
