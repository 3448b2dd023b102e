/*
 * The JSONField name maps the JSON key is_tourist onto the field tourist; the other fields use
 * their own names.
 */
package com.dc.angry.api.bean.service.login;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The user center's info of the logged-in user.
 */
public class UserInfoData {
    public String uid;
    @JSONField(name = "is_tourist")
    public boolean tourist;
    public boolean unregistered;
}
