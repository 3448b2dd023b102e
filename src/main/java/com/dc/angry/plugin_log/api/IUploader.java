/*
 * Uploads either a free-form parameter or a batch of typed log entries to a host, reporting
 * success as a Boolean task.
 */
package com.dc.angry.plugin_log.api;

import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IUploader<T> {

    ITask<Boolean> upload(String host, Object param);

    ITask<Boolean> upload(String host, List<T> logs);
}
