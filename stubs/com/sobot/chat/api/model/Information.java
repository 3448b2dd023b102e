// Stand-in for the Sobot customer-service SDK (com.sobot.chat.api.model): who opens the chat and how.
package com.sobot.chat.api.model;

import java.util.Map;

public class Information {

    private int serviceMode;
    private String partnerid;
    private String userNick;
    private String appKey;
    private String userLabel;
    private String robotAlias;
    private String locale;
    private String isVip;
    private String vipLevel;
    private Map<String, String> params;
    private boolean showLeftBackPop;
    private boolean showSatisfaction;

    public int getService_mode() {
        return serviceMode;
    }

    public void setService_mode(int serviceMode) {
        this.serviceMode = serviceMode;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getUser_nick() {
        return userNick;
    }

    public void setUser_nick(String userNick) {
        this.userNick = userNick;
    }

    public String getApp_key() {
        return appKey;
    }

    public void setApp_key(String appKey) {
        this.appKey = appKey;
    }

    public String getUser_label() {
        return userLabel;
    }

    public void setUser_label(String userLabel) {
        this.userLabel = userLabel;
    }

    public String getRobot_alias() {
        return robotAlias;
    }

    public void setRobot_alias(String robotAlias) {
        this.robotAlias = robotAlias;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getIsVip() {
        return isVip;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public String getVip_level() {
        return vipLevel;
    }

    public void setVip_level(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean isShowLeftBackPop() {
        return showLeftBackPop;
    }

    public void setShowLeftBackPop(boolean showLeftBackPop) {
        this.showLeftBackPop = showLeftBackPop;
    }

    public boolean isShowSatisfaction() {
        return showSatisfaction;
    }

    public void setShowSatisfaction(boolean showSatisfaction) {
        this.showSatisfaction = showSatisfaction;
    }
}
