/*
 * Holds the data object of a password-set answer, which carries only uid; getData() stays null
 * when the answer has no data.
 */
package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The user center's answer to a password set: the account's uid.
 */
public class PhoneRegisterBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
