package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The update server's answer: where the asked agreement document lies.
 */
public class UserAgreementBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
