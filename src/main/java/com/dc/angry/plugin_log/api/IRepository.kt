/*
 * Stores records of type T one at a time and returns them in batches for upload.
 */
package com.dc.angry.plugin_log.api

import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask

/**
 * Where a logger keeps its records until they are uploaded.
 */
interface IRepository<T> {

    /**
     * The task completes once the record is stored; it carries no value.
     */
    fun put(data: T): ITask<Void>

    /**
     * The next batch to upload and the action that removes it once uploaded; null when nothing is
     * waiting.
     */
    fun get(): ITask<Tuple2<List<T>, Action0>?>
}
