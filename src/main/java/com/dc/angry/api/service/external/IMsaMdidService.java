/*
 * Declares one asynchronous lookup whose task yields the OAID as a String.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

public interface IMsaMdidService {

    ITask<String> getMdidOaid();
}
