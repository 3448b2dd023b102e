/*
 * Pays with Alipay for a product in the config's product map, from placing the order to checking
 * it at the pay center. PayTask.setPaid decides whether Alipay reports the payment as made, and
 * the @After method resets it so no test inherits a paid state. Each outcome is checked through
 * its result or error and through the log keys the pay steps leave behind.
 */
package com.dc.angry.pay;

import static com.dc.angry.pay.PayRulesTest.assertPayError;
import static com.dc.angry.pay.PayRulesTest.product;
import static com.dc.angry.pay.PayRulesTest.role;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.dc.angry.api.bean.service.pay.data.PayOrderInfo;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Alipay pays for a product of the config's product map, ordered and checked at the pay center. */
public class PayTest extends SdkTestBase {

    @After
    public void unpaid() {
        // Resetting the switch keeps a paid state from leaking into the next test.
        PayTask.setPaid(false);
    }

    @Test
    public void alipayPaysAProductThroughThePayCenter() throws Exception {
        Robolectric.buildActivity(LuaActivity.class).setup();
        ServiceFinderProxy.findService(IUserService.class)
                .updateGameUserInfo(new ILoginService.UserInfo("10001", "t1", true, "device", "r1"));
        IPayService alipay = ServiceFinderProxy.findService(IPayService.class, "alipay");
        IPayService.ClientProduct gold = product("com.wang.jiaowowansuiye.gold60");

        // While Alipay does not report payment, the pay fails with 906011 and no plugin code,
        // after logging pay_1010, pay_1015 and pay_1999.
        assertPayError(906011, null, error(alipay.pay(gold, role("r1"), "", null)));
        assertTrue(logged("android_pay/pay_1010"));
        assertTrue(logged("android_pay/pay_1015"));
        assertTrue(logged("android_pay/pay_1999"));

        PayTask.setPaid(true);
        // Once paid, the order comes back with an id prefixed "gold60", an amount of 6.0 in CNY,
        // and the sandbox flag set.
        PayOrderInfo paid = result(alipay.pay(gold, role("r1"), "", null));
        assertTrue(paid.getOrderId().startsWith("gold60"));
        assertEquals(6.0f, paid.getPayAmount(), 0f);
        assertEquals("CNY", paid.getPayCurrency());
        assertTrue(paid.isSandbox());
        assertTrue(logged("android_pay/pay_1017"));
        assertTrue(logged("android_pay/pay_1998"));

        // A product id that is not in the product map fails with 906001 and plugin code 809002,
        // unlike the 809004 that empty ids give in PayRulesTest.
        assertPayError(906001, 809002, error(alipay.pay(product("com.wang.jiaowowansuiye.none"), role("r1"), "", null)));
    }
}
