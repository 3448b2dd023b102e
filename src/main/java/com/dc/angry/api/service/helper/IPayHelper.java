/*
 * Declares the payment helper used around order handling: creating an order for a product and
 * role, checking an order through either of two checkOrder overloads, checking an older order from
 * a signature and receipt, and querying orders by a list of ids, each returning an ITask. Two
 * converter methods map a Throwable from the create or check path to another Throwable, and a
 * reporting call takes a retail id with remote product items. PayCenterException is the nested
 * unchecked error that carries a numeric code and a user message.
 */
package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.bean.pay.NativeProductInfo;
import com.dc.angry.api.bean.pay.RemoteProductItem;
import com.dc.angry.api.bean.service.pay.data.OrderIdWithExtra;
import com.dc.angry.api.bean.service.pay.data.OrderInfo;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.interfaces.pay.IProductManager;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.ex.IBusinessCodeException;
import com.dc.angry.base.task.ITask;

import java.util.List;
import java.util.Map;

public interface IPayHelper {

    /**
     * Interface fields are implicitly public static final; this sentinel is the string "-1", so
     * compare it with equals, not against a number.
     */
    String unExistOrderId = "-1";

    boolean isNewPayApi();

    ITask<OrderIdWithExtra> createOrder(String serviceProvider, NativeProductInfo product, IPayService.Role role,
                                        String payload, String payDimensionFlag, JSONObject channelData, IProductManager productManager,
                                        Map<String, Object> bigDataPayload, String traceId);

    ITask<PayOrderInfo> checkOrder(String orderId, String cpIdentifier, String userId, String sdkPlatformType, JSONObject clientExtra, String channelAppBillingCfg, IProductManager productManager, IPayService.Role role, Map<String, Object> extraPayloadForGateway, String platformPurchaseRespond);

    /**
     * Older overload with eleven parameters. The service provider comes first here but fourth
     * (sdkPlatformType) in the newer one, so arguments are easy to misplace when switching.
     */
    @Deprecated
    ITask<PayOrderInfo> checkOrder(String serviceProvider, String payDimensionFlag, String orderId, String payId, String signature, String receipt, String httpPath, IProductManager productManager, IPayService.Role role, Map<String, Object> bigDataPayload, String traceId);

    ITask<PayOrderInfo> checkOldOrder(String signature, String receipt, String orderId, NativeProductInfo product);

    ITask<List<OrderInfo>> queryOrderInfoList(String serviceProvider, List<String> orderIdList);

    Throwable convertErrorForCreateOrder(Throwable throwable);

    Throwable convertErrorForCheckOrder(Throwable throwable);

    void sendLocalizationPriceDirtyDatum(String retailId, Map<String, RemoteProductItem> productItem);

    /**
     * The message is stored only in msg and is never passed to the RuntimeException constructor,
     * so getMessage() returns null; read it through getUserMessage().
     */
    class PayCenterException extends RuntimeException implements IBusinessCodeException {

        private final Integer code;
        private final String msg;
        /**
         * Not final, and left null by the two-argument constructor.
         */
        private String extra;

        public PayCenterException(Integer code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public PayCenterException(Integer code, String msg, String extra) {
            this.code = code;
            this.msg = msg;
            this.extra = extra;
        }

        public String getExtra() {
            return extra;
        }

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public String getUserMessage() {
            return msg;
        }

        /**
         * Inclusive range check: 1000 and 1005 return true, while 999 and 1006 return false.
         * Passing getCode() when it holds null throws NullPointerException on unboxing.
         */
        public static boolean isAntiAuthFailed(int code) {
            return (1000 <= code && code <= 1005);
        }
    }
}
