/*
 * Holds the lookup answer's data with a single account_type string. The caller must handle both an
 * empty type and a null getData().
 */
package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The user center's answer to an account-type lookup: the login type of the name ("" for none).
 */
public class UserNameCheckBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private String account_type;

        public String getAccount_type() {
            return account_type;
        }

        public void setAccount_type(String account_type) {
            this.account_type = account_type;
        }
    }
}
