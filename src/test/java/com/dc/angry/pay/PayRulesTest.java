/*
 * Shares the builders product and role and the check assertPayError with PayTest. It also checks
 * two sets of rules: the checks a pay call makes before any order is placed, and how the pay
 * helper turns pay center errors into pay errors. A PayCenterException keeps its pay center code
 * as the plugin code, while any other failure maps to a code with no plugin code.
 */
package com.dc.angry.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.ex.DcEx;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the pay delegate rests on: the checks before an order, and the pay center's errors. */
public class PayRulesTest extends SdkTestBase {

    /**
     * The product name is fixed, so only the id changes between cases.
     */
    static IPayService.ClientProduct product(String id) {
        IPayService.ClientProduct product = new IPayService.ClientProduct();
        product.productId = id;
        product.productName = "60 gold";
        return product;
    }

    /**
     * Every role sits on server s1; an empty roleId is the case that fails the role check.
     */
    static IPayService.Role role(String roleId) {
        IPayService.Role role = new IPayService.Role();
        role.roleId = roleId;
        role.roleName = "hero";
        role.serverId = "s1";
        return role;
    }

    /**
     * The outer code is compared as an int, and the plugin code as an Integer, so passing null
     * asserts that there is no plugin code.
     */
    static void assertPayError(int code, Integer innerCode, Throwable result) {
        DcEx ex = (DcEx) result;
        assertEquals(code, (int) ex.getCode());
        assertEquals(innerCode, ex.getPluginCode());
    }

    @Test
    public void loginProductAndRoleAreCheckedBeforeAnyOrder() throws Exception {
        // An activity is set up before the alipay service is found, as in PayTest.
        Robolectric.buildActivity(LuaActivity.class).setup();
        IPayService alipay = ServiceFinderProxy.findService(IPayService.class, "alipay");
        String known = "com.wang.jiaowowansuiye.gold60";

        // Before any user is stored, the call fails with 906002 and no plugin code, even though
        // the product id is unknown.
        assertPayError(906002, null, error(alipay.pay(product("unknown"), null, "", null)));

        // Once a user is stored, a missing role, an empty role id or an empty product id each fail
        // with 906001 and plugin code 809004.
        ServiceFinderProxy.findService(IUserService.class)
                .updateGameUserInfo(new ILoginService.UserInfo("u1", "t1", true, "device", "r1"));
        assertPayError(906001, 809004, error(alipay.pay(product(known), null, "", null)));
        assertPayError(906001, 809004, error(alipay.pay(product(known), role(""), "", null)));
        assertPayError(906001, 809004, error(alipay.pay(product(""), role("r1"), "", null)));
    }

    @Test
    public void payCenterErrorsBecomeTheirPayErrors() {
        IPayHelper helper = ServiceFinderProxy.findService("helper/pay", IPayHelper.class);
        RuntimeException network = new RuntimeException("no route");

        // For create-order errors, 1000 and 1005 both map to 906006 and 1006 maps to 906007, while
        // a plain RuntimeException gives 906009.
        assertPayError(906006, 1000, helper.convertErrorForCreateOrder(new IPayHelper.PayCenterException(1000, "minor")));
        assertPayError(906006, 1005, helper.convertErrorForCreateOrder(new IPayHelper.PayCenterException(1005, "minor")));
        assertPayError(906007, 1006, helper.convertErrorForCreateOrder(new IPayHelper.PayCenterException(1006, "other")));
        assertPayError(906009, null, helper.convertErrorForCreateOrder(network));

        // For check-order errors, 2015 gives 906015, 2025 gives 906017, 2001 gives 906012, and a
        // non pay center failure gives 906014.
        assertPayError(906015, 2015, helper.convertErrorForCheckOrder(new IPayHelper.PayCenterException(2015, "abnormal")));
        assertPayError(906017, 2025, helper.convertErrorForCheckOrder(new IPayHelper.PayCenterException(2025, "pending")));
        assertPayError(906012, 2001, helper.convertErrorForCheckOrder(new IPayHelper.PayCenterException(2001, "unknown order")));
        assertPayError(906014, null, helper.convertErrorForCheckOrder(network));

        // A PayEx that is already a pay error comes back as the same instance, not wrapped again.
        IPayService.PayEx given = IPayService.PayExFactory.PAY_UNKNOWN.create();
        assertSame(given, helper.convertErrorForCreateOrder(given));
    }
}
