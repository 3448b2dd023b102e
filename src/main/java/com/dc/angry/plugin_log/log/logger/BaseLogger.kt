/*
 * Runs one background upload loop for the concrete loggers, which must set messageTag, repository
 * and uploader before send. send raises the flag and calls uploadPending, which takes one batch
 * from the repository and passes it to buildUploadTask. A batch round ends in true whether it
 * uploaded or waited a minute, so uploadPending calls itself again. A null batch ends in false and
 * clears the flag. Errors schedule another round after 60 seconds and leave the flag raised.
 */
package com.dc.angry.plugin_log.log.logger

import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_log.api.IRepository
import com.dc.angry.plugin_log.api.ISendListener
import com.dc.angry.plugin_log.api.IUploader
import com.dc.angry.utils.TaskUtil
import com.dc.angry.utils.common.UIHandler

internal abstract class BaseLogger<T> : ISendListener {

    @Volatile
    private var sending = false

    lateinit var uploader: IUploader<T>

    protected lateinit var messageTag: String

    protected lateinit var repository: IRepository<T>

    /**
     * Uploads one pending batch. A null batch means nothing is left to send;
     * a failed upload waits a minute before the next round.
     */
    private fun buildUploadTask(v: Tuple2<*, *>?) =
        v?.let { tuple ->
            Tasker.just(tuple)
                .taskMap {
                    // item1 of the result is the upload outcome and item2 is the batch's Action0,
                    // which runs only when the upload succeeded.
                    TaskUtil.combine(uploader.upload(messageTag, it.item1 as List<T>), it.item2)
                }
                .taskMap {
                    if (it.item1 as Boolean) {
                        (it.item2 as Action0).call()
                        Tasker.success<Void>(null)
                    } else {
                        ITask<Void> { await ->
                            UIHandler.postDelay({ await.onSuccess(null) }, 60_000)
                        }
                    }
                }
                .map(AlwaysTrueFunc)
                .toTask()
        } ?: Tasker.success(false)

    private fun uploadPending() {
        Tasker.from(repository.get())
            .taskMap { buildUploadTask(it) }
            .await({
                if (it) {
                    uploadPending()
                } else {
                    sending = false
                }
            }) {
                UIHandler.postDelay({ uploadPending() }, 60_000)
            }
    }


    override fun send() {
        // Repeated calls while a loop is running or waiting to retry return at once.
        if (sending) return
        sending = true
        uploadPending()
    }
}
