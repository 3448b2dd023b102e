/*
 * Declares channel features: opening a main view, jumping to a social binding page, and reading
 * the bound social list and the user's authentication info.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

public interface IChannelService {

    void mainView();

    ITask<Void> jumpToSocialBindPage();

    AuthenticateInfo getUserAuthenticateInfo();

    String[] getBindSocialList();

    class AuthenticateInfo {
        public boolean isRequestSuccess;

        private int is_extra_bonus;
        private int is_adult;

        public int getIs_extra_bonus() {
            return is_extra_bonus;
        }

        public void setIs_extra_bonus(int is_extra_bonus) {
            this.is_extra_bonus = is_extra_bonus;
        }

        public int getIs_adult() {
            return is_adult;
        }

        public void setIs_adult(int is_adult) {
            this.is_adult = is_adult;
        }

        public AuthenticateInfo() {
        }

        /**
         * This is the only constructor that sets isRequestSuccess to true. The no-argument one
         * leaves it false and both ints at 0, so a default instance reads as a failed request.
         */
        public AuthenticateInfo(int is_extra_bonus, int is_adult) {
            this.is_extra_bonus = is_extra_bonus;
            this.is_adult = is_adult;
            isRequestSuccess = true;
        }
    }
}
