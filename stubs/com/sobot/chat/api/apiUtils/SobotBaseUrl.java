// Stand-in for the Sobot customer-service SDK (com.sobot.chat.api.apiUtils): the host Sobot talks to.
package com.sobot.chat.api.apiUtils;

public final class SobotBaseUrl {

    private static volatile String sApiHost = "";

    private SobotBaseUrl() {
    }

    public static void setApi_Host(String host) {
        sApiHost = host == null ? "" : host;
    }

    public static String getApi_Host() {
        return sApiHost;
    }
}
