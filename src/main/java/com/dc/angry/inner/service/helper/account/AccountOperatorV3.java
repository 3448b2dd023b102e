/*
 * Overrides servicePath so this AccountOperator subclass resolves to the S_PATH_UCENTER gateway
 * path constant.
 */
package com.dc.angry.inner.service.helper.account;

import com.dc.angry.base.global.constants.CONST_SERVER;

/**
 * The account calls against the older (v3) user center.
 */
public class AccountOperatorV3 extends AccountOperator {
    @Override
    protected String servicePath() {
        return CONST_SERVER.gwPath.S_PATH_UCENTER;
    }
}
