/*
 * Declares an ad flow with no unit ids: initialize, register a listener for string-to-integer
 * status maps, preload up to a limit, show, and tag a placement with extras.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;

import java.util.Map;

public interface IAdService {

    void initialize();

    Action0 registerStatusListener(Action1<Map<String, Integer>> listener);

    void startPreload(int limit, boolean force);

    ITask<String> show();

    void setEvent(String place, Map<String, Object> extra);
}
