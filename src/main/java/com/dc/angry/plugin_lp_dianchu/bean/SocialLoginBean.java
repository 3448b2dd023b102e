/*
 * Plain data holder for one entry in the social login choice list. All fields are public and
 * mutable.
 */
package com.dc.angry.plugin_lp_dianchu.bean;

/**
 * A social login choice: the user center's login type, the service name, its icon and label (the
 * label is replaced by the social email or nickname once logged in).
 */
public class SocialLoginBean {
    public String loginType;
    /**
     * attach starts as an empty string rather than null.
     */
    public String attach = "";
    public String email;
    public String accountUid;
    public String sociaType;
    public int sociaIconRes;
}
