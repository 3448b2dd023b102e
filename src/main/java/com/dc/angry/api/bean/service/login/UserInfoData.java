package com.dc.angry.api.bean.service.login;

/**
 * The user center's info of the logged-in user.
 */
public class UserInfoData {
}
