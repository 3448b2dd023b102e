/*
 * Two flags: whether the V4 user center is used and whether social login runs alone.
 */
package com.dc.angry.api.service.helper;

/**
 * How the app logs in: which user center it talks to and whether social login stands alone.
 */
public interface ILoginHelper {
    boolean isV4UserCenter();

    boolean isSocialLoginMode();
}
