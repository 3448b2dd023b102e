/*
 * Declares the internal user store: the current user id and gateway token, game and Longe user
 * info with their login checks, logout, and a record for an unregistered user held as an immutable
 * UnregisterUserInfo.
 */
package com.dc.angry.api.service.internal;

import com.dc.angry.api.service.external.ILoginService;

public interface IUserService {
    boolean isCurrentUnregisterUser();

    UnregisterUserInfo getUnregisterUserInfo();

    void updateUnregisterUserInfo(UnregisterUserInfo unregisterUserInfo);

    String getUserId();

    String getGWToken();

    void updateGWToken(String gwToken);

    ILoginService.UserInfo getGameUserInfo();

    void updateGameUserInfo(ILoginService.UserInfo userInfo);

    ILoginService.UserInfo getLongeUserInfo();

    String getLongeToken();

    void updateLongeUserInfo(ILoginService.UserInfo userInfo);

    boolean isGameUserLogin();

    boolean isLongeUserLogin();

    void userLogout();

    /**
     * All fields are final and set only in the constructor, so changing the stored record means
     * passing a new instance to updateUnregisterUserInfo. The three constants are plain key
     * strings shared through the class.
     */
    class UnregisterUserInfo {
        public static final String LONGE_TOKEN = "longeToken";
        public static final String LONGE_PROVIDER = "longeProvider";
        public static final String LONGE_TOURIST = "longeTourist";
        private final String token;
        private final String provider;
        private final boolean isTourist;

        public UnregisterUserInfo(String token, String provider, boolean isTourist) {
            this.token = token;
            this.provider = provider;
            this.isTourist = isTourist;
        }

        public String getToken() {
            return token;
        }

        public String getProvider() {
            return provider;
        }

        public boolean isTourist() {
            return isTourist;
        }
    }
}
