/*
 * Holds the real-name answer's data with one flag, which reads false when it is absent.
 */
package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The real-name (ID card) state of the user.
 */
public class UserNriclinfoBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private boolean is_adult;

        public boolean isIs_adult() {
            return is_adult;
        }

        public void setIs_adult(boolean is_adult) {
            this.is_adult = is_adult;
        }
    }
}
