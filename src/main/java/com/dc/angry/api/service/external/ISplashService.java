/*
 * Accepts a single Action0 game-start callback through one setter that returns nothing.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.action.Action0;

public interface ISplashService {
    void setGameStartCallback(Action0 callback);
}
