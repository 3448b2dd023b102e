/*
 * Checks that showCustomerService in HUMAN mode hands Sobot's ZCSobotApi an Information built from
 * the CustomerInfo fields. The Information is read back through ZCSobotApi.getLastOpened.
 */
package com.dc.angry.plugin_servant_sobot;

import static org.junit.Assert.assertEquals;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.plugin_dc_protocol.ProtocolServiceTest;
import com.dc.app.LuaActivity;
import com.dc.app.SdkTestBase;
import com.sobot.chat.ZCSobotApi;
import com.sobot.chat.api.model.Information;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The customer service opens Sobot's chat with the user and game info. */
public class SobotCustomerTest extends SdkTestBase {

    @Test
    public void customerServiceOpensWithTheUserAndGameInfo() {
        Robolectric.buildActivity(LuaActivity.class).setup();
        ProtocolServiceTest.agreedOnEarlierStart();
        ICustomerService.CustomerInfo info = new ICustomerService.CustomerInfo();
        info.uid = "10086";
        info.roleName = "Hero";
        info.roleId = "r9";
        info.serverId = "s1";
        info.serverName = "East";
        info.vip = "3";
        info.language = "en";
        // The third argument is null; the test inspects only what was opened, not any callback.
        ServiceFinderProxy.findService(ICustomerService.class).showCustomerService(ICustomerService.HUMAN, info, null);

        Information chat = ZCSobotApi.getLastOpened();
        // HUMAN comes out as service mode 4, and the expected app key ends in the language "en".
        // The role id r9 and the server name East are not put in dedicated fields; they land in
        // the params map under Chinese keys.
        assertEquals(4, chat.getService_mode());
        assertEquals("10086", chat.getPartnerid());
        assertEquals("Hero", chat.getUser_nick());
        assertEquals("sobot-standin-en", chat.getApp_key());
        assertEquals("en", chat.getLocale());
        assertEquals("3", chat.getVip_level());
        assertEquals("r9", chat.getParams().get("角色id"));
        assertEquals("East", chat.getParams().get("区服名称"));
    }
}
