// Stand-in for the Alipay SDK (com.alipay.sdk.app): billing. payV2 answers unpaid (resultStatus 6001,
// the user left the payment) unless a test has called setPaid(true); nothing else can make it pay.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PayTask {

    private static volatile boolean sPaid = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: whether the user completes the payments that follow. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /**
     * orderInfo is the order string, "key=value&..." with URL-encoded values; biz_content (JSON) holds
     * out_trade_no and total_amount, which a paid answer repeats.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> order = parseOrder(orderInfo);
        if (activity == null || TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", "4000");
            result.put("memo", "no activity or empty order info");
            result.put("result", "");
            return result;
        }
        // The result is unpaid unless setPaid(true); Alipay's SDK instead shows its payment screen
        // and blocks until the user finishes.
        if (!sPaid) {
            result.put("resultStatus", "6001");
            result.put("memo", "the user left the payment");
            result.put("result", "");
            return result;
        }
        try {
            JSONObject biz = new JSONObject(TextUtils.isEmpty(order.get("biz_content")) ? "{}" : order.get("biz_content"));
            String outTradeNo = biz.optString("out_trade_no");
            JSONObject response = new JSONObject();
            response.put("code", "10000");
            response.put("msg", "Success");
            response.put("app_id", order.containsKey("app_id") ? order.get("app_id") : "");
            response.put("out_trade_no", outTradeNo);
            // trade_no is made up here from today's date and the order string's hash, whereas
            // Alipay issues it.
            response.put("trade_no", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())
                    + String.format(Locale.US, "%010d", Math.abs((long) orderInfo.hashCode())));
            response.put("total_amount", biz.optString("total_amount"));
            JSONObject body = new JSONObject();
            // No sign or sign_type sits beside the response, though Alipay's result carries both.
            body.put("alipay_trade_app_pay_response", response);
            result.put("resultStatus", "9000");
            result.put("memo", "");
            result.put("result", body.toString());
        } catch (JSONException e) {
            result.put("resultStatus", "4000");
            result.put("memo", "biz_content is not JSON: " + e.getMessage());
            result.put("result", "");
        }
        return result;
    }

    private static Map<String, String> parseOrder(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            return order;
        }
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return order;
    }
}
