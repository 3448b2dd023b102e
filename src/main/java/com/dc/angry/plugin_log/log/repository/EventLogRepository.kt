/*
 * Keeps records of type T as JSON rows, each with the time it was stored, in the LogDatabase
 * obtained for msgTag. put serializes on a sub thread and reports through the task's await. get
 * runs the DAO's clean, reads every remaining row, parses each row into cls, and pairs the list
 * with an action that deletes exactly those rows. Rows stay until that action runs.
 */
package com.dc.angry.plugin_log.log.repository

import android.content.Context
import com.alibaba.fastjson.JSON
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.db.ILogDao
import com.dc.angry.plugin_log.db.LogDatabase
import com.dc.angry.plugin_log.thread.SubThreadRunner
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl

class EventLogRepository<T : Any>(msgTag: String, context: Context, private val cls: Class<T>) :
    IRepository<T> {

    private val database: LogDatabase = LogDatabase.getInstance(context, msgTag)

    override fun put(data: T): ITask<Void> {
        return ITask { await -> writeAsync(data, await) }
    }

    private fun writeAsync(data: T, await: IAwait<Void>) {
        SubThreadRunner.runOnSubThread { insertLog(await, data) }
    }

    private fun insertLog(await: IAwait<Void>, data: T?) {
        try {
            // The lock is the class object, so inserts from every instance, whatever its T or tag,
            // run one at a time; any failure still reaches onError.
            synchronized(EventLogRepository::class.java) {
                val element = ILogDao.Element(
                    JSON.toJSONString(data),
                    System.currentTimeMillis()
                )
                database.getEventLogDao().insert(element)
            }
            await.onSuccess(null)
        } catch (e: Throwable) {
            await.onError(e)
        }

    }

    override fun get(): ITask<Tuple2<List<T>, Action0>?> {
        return Tasker.empty<Unit>()
            .runOnSubThread(UIHandler.sub())
            .map { cleanLogs(it) }
            .map { readLogs(it) }
            .toTask()
    }

    private fun cleanLogs(any: Unit?): Int {
        return database.eventLogDao.clean()
    }

    /**
     * The clean count is only logged. Returns null when no rows remain or when any row fails to
     * parse; then nothing is deleted and the same rows return on the next get.
     */
    private fun readLogs(integer: Int): Tuple2<List<T>, Action0>? {
        Agl.d("The number of event log deletions is: $integer")
        val eventLogs = database.eventLogDao.logElements
        if (eventLogs.isNotEmpty()) {
            try {
                val eventLogList = eventLogs.map { JSON.parseObject(it.content, cls) }
                // The action holds the exact array read here, so rows inserted after this read
                // survive it.
                return Tuple2(eventLogList, Action0 { deleteLogs(eventLogs) })
            } catch (th: Throwable) {
                th.printStackTrace()
            }

        }

        return null
    }

    private fun deleteLogs(elements: Array<ILogDao.Element>) {
        try {
            database.eventLogDao.deleteEventLogs(elements)
        } catch (th: Throwable) {
            th.printStackTrace()
        }

    }
}
