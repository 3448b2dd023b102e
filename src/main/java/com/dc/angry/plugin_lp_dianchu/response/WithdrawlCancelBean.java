/*
 * Holds a new uid and token pair after a withdrawn deletion, in the same snake_case fields as
 * QuickGameBean's data. Here loginType is an int, whereas QuickGameBean uses a String.
 */
package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The user center's answer to a withdrawn deletion: the account's login again.
 */
public class WithdrawlCancelBean {
    public int loginType;
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private String uid;
        private String longe_token;
        private String refresh_token;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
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
    }
}
