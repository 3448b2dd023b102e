/*
 * Logs arbitrary objects under the "big_data" tag. Set repositoryFunc and call onStart before log.
 * Each log stores the object and, once it is stored, starts the inherited upload loop; store
 * errors are only printed.
 */
package com.dc.angry.plugin_log.log.logger

import android.annotation.SuppressLint
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.api.logger.IBigDataLogger

/**
 * @描述 《大数据记录器》
 */
internal class BigDataLogger : BaseLogger<Any>(), IBigDataLogger {

    init {
        messageTag = "big_data"
    }

    lateinit var repositoryFunc: (messageTag: String) -> IRepository<Any>

    fun onStart() {
        repository = repositoryFunc(messageTag)
    }

    @SuppressLint("CheckResult")
    override fun log(extra: Any) {
        Tasker.from(repository.put(extra)).await({
            send()
        }) {
            it.printStackTrace()
        }
    }
}
