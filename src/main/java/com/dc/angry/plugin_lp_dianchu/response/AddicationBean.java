/*
 * Holds the anti-addiction answer's data: whether play is allowed, the minutes left and a message.
 * If the answer lacks a field, Java's defaults apply: data null, can_play false, remain_minutes 0
 * and message null.
 */
package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The anti-addiction answer: whether the user may play now, and for how long.
 */
public class AddicationBean {
    private DataEntity data;

    public DataEntity getData() {
        return data;
    }

    public void setData(DataEntity data) {
        this.data = data;
    }

    public static class DataEntity {
        private boolean can_play;
        private int remain_minutes;
        private String message;

        public boolean isCan_play() {
            return can_play;
        }

        public void setCan_play(boolean can_play) {
            this.can_play = can_play;
        }

        public int getRemain_minutes() {
            return remain_minutes;
        }

        public void setRemain_minutes(int remain_minutes) {
            this.remain_minutes = remain_minutes;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
