/*
 * Holds one saved login as plain fields with getters and setters and no logic of its own, so every
 * value stays null, zero or false until something sets it. The private fields use the same names
 * as QuickGameBean.DataEntity and WithdrawlCancelBean.DataEntity for uid, longe_token and
 * refresh_token. UserCenterActivity reads this bean to show user_name, else account, else uid.
 * isCommAccount and resId are public with no accessors, so whoever builds the account list sets
 * them directly.
 */
package com.dc.angry.plugin_lp_dianchu.db;

/**
 * An account that logged in on this device, kept in the app's database. type is the user
 * center's login type ("-2" guest by device, "100" phone, social codes such as "132").
 */
public class GameAccountBean {
    private String uid;
    private String account;
    private String user_name;
    private String phoneNum;
    private String password;
    /**
     * Compared as an exact string elsewhere, as in "-2".equals(type), so a number stored as text
     * with padding or another spelling will not match.
     */
    private String type;
    private String longe_token;
    private String refresh_token;
    /**
     * The class fixes no unit for this value; AccountView takes its time only as text already
     * formatted by the caller.
     */
    private long last_login_time;
    private boolean delete;
    /** The first (most recent) account of the saved list. */
    public boolean isCommAccount;
    /** The icon of the account's login type. */
    public int resId;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLonge_token() {
        return longe_token;
    }

    public void setLonge_token(String longe_token) {
        this.longe_token = longe_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public long getLast_login_time() {
        return last_login_time;
    }

    public void setLast_login_time(long last_login_time) {
        this.last_login_time = last_login_time;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
