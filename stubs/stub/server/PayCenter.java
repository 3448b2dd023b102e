// Stand-in for the pay center behind the gateway (service transcenter; part of the stand-in server,
// see StubServer): creating an order (order/CreateOrder, order/Create) gives an order id for the
// user's product and role, and for Alipay the order string its app pays; checking an order
// (order/QueryOrder with order_id) answers from the order it holds and the payment result it is
// shown (the receipt): none is pending (2025), one that does not match the order is abnormal
// (2015), one that matches pays the order.
// Answers {"code": 0, "msg": ..., "data": {...}}.
package stub.server;

import static stub.server.UserCenter.failure;
import static stub.server.UserCenter.success;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class PayCenter {
    private static final int PARAM_MISSING = 100;
    private static final int ORDER_UNKNOWN = 2001;
    private static final int ITEM_ABNORMAL = 2015;
    private static final int ORDER_PENDING = 2025;

    private final AtomicLong nextOrder = new AtomicLong(1);
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    private static final class Order {
        final String orderId;
        final String uid;
        final String productId;
        final String roleId;
        final float amount;
        final String currency;
        final boolean sandbox;
        volatile boolean paid;

        Order(String orderId, String uid, String productId, String roleId, float amount, String currency, boolean sandbox) {
            this.orderId = orderId;
            this.uid = uid;
            this.productId = productId;
            this.roleId = roleId;
            this.amount = amount;
            this.currency = currency;
            this.sandbox = sandbox;
        }
    }

    /**
     * The answer to httpPath, or null for a path the pay center does not have.
     */
    JSONObject handle(String httpPath, JSONObject request) {
        switch (httpPath) {
            case "order/CreateOrder":
            case "order/Create":
                return create(request, "order/CreateOrder".equals(httpPath));
            case "order/QueryOrder":
                return check(request);
            default:
                return null;
        }
    }

    /** The older API (order/CreateOrder) needs the role; both need the user and the product. */
    private JSONObject create(JSONObject request, boolean needsRole) {
        JSONObject role = request.getJSONObject("role");
        String roleId = role == null ? "" : role.getString("roleId");
        String missing = empty(request.getString("uid")) ? "uid" : empty(request.getString("product_id")) ? "product_id"
                : needsRole && empty(roleId) ? "role" : null;
        if (missing != null) return failure(PARAM_MISSING, missing + " missing");
        JSONObject channel = request.getJSONObject("channel_data");
        boolean sandbox = channel != null && "1".equals(channel.getString("debug"));
        String orderId = String.format(Locale.US, "%s%08d", request.getString("product_id"), nextOrder.getAndIncrement());
        Order order = new Order(orderId, request.getString("uid"), request.getString("product_id"), roleId,
                request.getFloatValue("amount"), request.getString("currency"), sandbox);
        orders.put(orderId, order);
        JSONObject extra = new JSONObject(true);
        if ("alipay".equals(request.getString("sp"))) {
            extra.put("order_info", alipayOrderString(order, channel == null ? "" : channel.getString("goods_name")));
        }
        JSONObject data = new JSONObject(true);
        data.put("order_id", orderId);
        data.put("extra", extra.toJSONString());
        return success(data);
    }

    private static String alipayOrderString(Order order, String subject) {
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", order.orderId);
        biz.put("total_amount", String.format(Locale.US, "%.2f", order.amount));
        biz.put("subject", subject);
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        try {
            // The order string has a fixed app_id and carries no sign or sign_type, unlike the
            // order string a real Alipay merchant server hands the app, which is signed with the
            // merchant's private key before the app passes it to Alipay.
            return "app_id=stub-pay-center&method=alipay.trade.app.pay&charset=utf-8&version=1.0&biz_content="
                    + URLEncoder.encode(biz.toJSONString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The receipt is the payment result the client has: its order id, amount and currency. */
    private JSONObject check(JSONObject request) {
        Order order = orders.get(String.valueOf(request.getString("order_id")));
        if (order == null || !order.uid.equals(request.getString("uid"))) return failure(ORDER_UNKNOWN, "no such order of this user");
        if (!order.paid) {
            if (empty(request.getString("receipt"))) return failure(ORDER_PENDING, "no payment result shown");
            JSONObject receipt = JSON.parseObject(request.getString("receipt"));
            if (!order.orderId.equals(receipt.getString("orderId")) || Float.compare(order.amount, receipt.getFloatValue("payAmount")) != 0
                    || !String.valueOf(order.currency).equals(receipt.getString("payCurrency"))) {
                return failure(ITEM_ABNORMAL, "payment result does not match the order");
            }
            order.paid = true;
        }
        JSONObject data = new JSONObject(true);
        data.put("order_id", order.orderId);
        data.put("product_id", order.productId);
        data.put("pay_amount", order.amount);
        data.put("pay_currency", order.currency);
        data.put("sandbox", order.sandbox);
        return success(data);
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
