/*
 * Appends records of type T as JSON lines to a daily file named after the tag, through the
 * TaiHangLog writer, and hands them back in batches. put serializes on a sub thread under the
 * instance lock; when the day's file would pass 2 MiB it is renamed to an archive, and archives
 * beyond five are pruned. get deletes tag files older than 30 days, then reads the most recently
 * modified one and returns its parsed lines with an action that trims them from the file. Writes
 * and reads share the instance lock and flush the writer first.
 */
package com.dc.angry.plugin_log.log.repository

import com.alibaba.fastjson.JSON
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.thread.SubThreadRunner
import com.dc.angry.utils.common.CachePathUtils
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dc.ee.mtaihang.TaiHangLog
import java.io.File
import java.util.Date
import java.util.UUID

class FileLogRepository<T : Any> : IRepository<T> {
    companion object {
        private const val MAX_FILE_SIZE = 2 * 1024 * 1024L
        private const val SUFFIX = ".cache"
        private const val MAX_FILE_COUNT = 5 // 最大保留文件数量
        private const val MAX_FILE_SAVE_MILLIS = 1000 * 60 * 60 * 24 * 30L // 文件最多保存一个月
    }


    /**
     * Used both as the file-name prefix and as the tag passed to the writer.
     */
    private val tag: String

    private val cls: Class<T>

    private val taiHangLog: TaiHangLog

    constructor(msgTag: String, cls: Class<T>) {
        taiHangLog = TaiHangLog.getInstance()
        this.tag = msgTag
        this.cls = cls
    }

    override fun put(data: T): ITask<Void> {
        return ITask { await -> writeAsync(data, await) }
    }

    private fun writeAsync(data: T, await: IAwait<Void>) {
        SubThreadRunner.runOnSubThread { insertLog(await, data) }
    }

    private fun insertLog(await: IAwait<Void>, data: T?) {
        try {
            synchronized(this) {
                val line = JSON.toJSONString(data)
                // The writer is initialised on the first put that finds it not ready; init
                // returning 0 counts as success. If init fails, the line is not written, yet
                // onSuccess is still called.
                if (taiHangLog.isInitNativeLibOk
                    || taiHangLog.init(
                        CachePathUtils.getLogDirPath(),
                        CachePathUtils.getLogCacheDirPath(),
                        (1 shl 18).toLong()
                    ) == 0
                ) {
                    val logDir = File(CachePathUtils.getLogDirPath())
                    val logFile =
                        File(logDir, tag + "-" + DateUtil.date(Date(), "yyyy_MM_dd"))
                    if (logFile.exists()) {
                        val parentFile = logFile.parentFile
                        // Size is checked before writing: a file at 2,097,000 bytes plus a
                        // 200-byte line exceeds 2,097,152, so the file is archived before this
                        // line is written.
                        if (logFile.length() + line.toByteArray().size > MAX_FILE_SIZE) {
                            taiHangLog.flush()
                            // The archive keeps the day name and gains -<uuid>.cache, which is the
                            // suffix trimOldFiles filters on.
                            logFile.renameTo(File(parentFile, makeArchiveName(logFile.name)))
                            if (parentFile != null && parentFile.exists()) {
                                trimOldFiles(tag, parentFile)
                            }
                        }
                    }
                    taiHangLog.write(tag, String.format("%s\n", line))
                }
                await.onSuccess(null)
            }
        } catch (th: Throwable) {
            await.onError(th)
        }

    }

    override fun get(): ITask<Tuple2<List<T>, Action0>?> {
        return Tasker.empty<Unit>()
            .runOnSubThread(UIHandler.sub())
            .map { deleteExpiredFiles(it) }
            .map { readLatestLogs(it) }
            .toTask()
    }

    /**
     * Matches every file starting with tag, daily and archived alike; 30 days is 2,592,000,000 ms
     * since last modification.
     */
    private fun deleteExpiredFiles(any: Unit?) {
        val logDir = File(CachePathUtils.getLogDirPath())
        val files = logDir.listFiles { _, name -> name.startsWith(tag) }
        files?.forEach {
            if (System.currentTimeMillis() - it.lastModified() > MAX_FILE_SAVE_MILLIS) {
                val result = deleteFile(it)
                Agl.d("Results of deleting file \"${it.name}\" : $result")
            }
        }
    }

    private fun readLatestLogs(any: Unit?): Tuple2<List<T>, Action0>? {
        val logDir = File(CachePathUtils.getLogDirPath())
        val logFiles = logDir.listFiles { _, name -> name.startsWith(tag) }
        if (logFiles != null) {
            // Reads only the most recently modified file; the action takes the lines read off it
            // and deletes it once nothing else is left.
            val data = logFiles.maxByOrNull {
                it.lastModified()
            }
            if (data != null && data.exists() && !data.isDirectory) {
                try {
                    // Read and trimmed under the writers' lock, after a flush, so that lines written
                    // after the read stay in the file.
                    val listText = synchronized(this) { flushLog(); FileIOUtils.readFile2List(data) }
                    // One unparsable line makes the whole read return null and leaves the file as
                    // it is.
                    val result = listText.map { JSON.parseObject(it, cls) }
                    return Tuple2(result, Action0 {
                        synchronized(this) {
                            flushLog()
                            // If 3 lines were read and the file now holds 5, the first 3 are
                            // dropped and the other 2 are written back with a trailing newline; if
                            // it still holds exactly 3, the file is deleted.
                            val rest = FileIOUtils.readFile2List(data)?.drop(listText.size).orEmpty()
                            if (rest.isEmpty()) deleteFile(data) else data.writeText(rest.joinToString("\n", postfix = "\n"))
                        }
                    })
                } catch (th: Throwable) {
                    return null
                }
            }
        }
        return null
    }

    private fun flushLog() {
        if (taiHangLog.isInitNativeLibOk) taiHangLog.flush()
    }

    /**
     * Names already ending in .cache are returned unchanged.
     */
    private fun makeArchiveName(name: String): String {
        if (!name.endsWith(SUFFIX)) {
            return String.format(
                "%s-%s%s",
                name,
                UUID.randomUUID().toString(),
                SUFFIX
            )
        }

        return name
    }

    private fun trimOldFiles(tag: String, dir: File) {
        val cacheFiles = dir.listFiles { _, name ->
            name.startsWith(tag) && name.endsWith(
                SUFFIX
            )
        }
        // Runs only with more than 5 archives; 7 archives give retainSize 2.
        if (cacheFiles != null && cacheFiles.size > MAX_FILE_COUNT) {
            val retainSize = cacheFiles.size - MAX_FILE_COUNT
            val files = mutableListOf<File>()
            cacheFiles.forEach {
                if (files.size == 0) {
                    files.add(it)
                } else {
                    // Inserts before the earliest entry it is older than (else at the end), keeping
                    // the list oldest first, then drops the last entry once past retainSize.
                    var insertIndex = files.size
                    for (i in files.size - 1 downTo 0) {
                        if (it.lastModified() < files[i].lastModified()) {
                            insertIndex = i
                        }
                    }
                    if (insertIndex >= 0) {
                        files.add(insertIndex, it) // 插入
                        if (files.size > retainSize) {
                            files.removeAt(files.size - 1) // 删除
                        }
                    }
                }
            }
            // The list now holds the retainSize oldest archives, and deleting them leaves the
            // newest five.
            files.forEach {
                deleteFile(it)
            }
        }
    }

    /**
     * Returns false for null, missing or directory files and when delete throws; callers at most
     * log the result.
     */
    private fun deleteFile(file: File?): Boolean {
        if (file != null && file.exists() && !file.isDirectory) {
            try {
                return file.delete()
            } catch (th: Throwable) {
                th.printStackTrace()
            }
        }

        return false
    }
}
