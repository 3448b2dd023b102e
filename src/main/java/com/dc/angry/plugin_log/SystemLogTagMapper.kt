/*
 * Supplies the system logger's repository factory, mapping each message tag to a new file-backed
 * repository of SystemLogBean records.
 */
package com.dc.angry.plugin_log

import com.dc.angry.plugin_log.log.repository.FileLogRepository
import com.dc.angry.plugin_log.log.logger.SystemLogger.SystemLogBean

internal object SystemLogTagMapper : (String) -> FileLogRepository<SystemLogBean> {

    override fun invoke(msgTag: String): FileLogRepository<SystemLogBean> {
        return this.createSystemLogger(msgTag)
    }

    fun createSystemLogger(msgTag: String): FileLogRepository<SystemLogBean> {
        return FileLogRepository(msgTag, SystemLogBean::class.java)
    }
}
