/*
 * Downloads a file with OkDownloader and delivers the outcome as an ITask of Try<Boolean,
 * DownloadError>, either as one attempt or as a series of attempts over URLs rewritten by
 * UrlSigner instances. Each public entry returns a task whose body only launches a coroutine on
 * Dispatchers.Default. That coroutine suspends in downloadOnce until DownloadListener resumes it
 * with success or a mapped error. Each attempt hands the caller a cancel handle through
 * onDownloadStart and reports progress through onProcess. Failure and cancellation come back as
 * Try values through onSuccess; only runSingle turns a thrown exception into onError.
 */
package com.dc.angry.plugin_extra_http.download

import com.dc.angry.api.service.external.INetService
import com.dc.angry.base.arch.Try
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_extra_http.auth.UrlSigner
import com.dc.angry.utils.log.Agl
import com.dc.ee.okdownloader.OkDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Has no instance state; all behaviour sits in the companion object.
 */
class NetDownloader {
    companion object {
        // Tries each processed URL in turn until one succeeds or the download is cancelled.
        @JvmStatic
        fun downloadProcessed(
            processorIterator: Iterator<UrlSigner>,
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): ITask<Try<Boolean, INetService.DownloadError>> {
            // runProcessors returns as soon as the coroutine is launched, so await is completed
            // later from that coroutine, not from this lambda.
            return Tasker.from<Try<Boolean, INetService.DownloadError>> { await ->
                runProcessors(processorIterator, onProcess, info, onDownloadStart, await)
            }.toTask()
        }

        /**
         * Consumes the iterator as it goes, making at most one attempt per signer, so the same
         * iterator cannot drive a second download.
         */
        private fun runProcessors(
            iterator: Iterator<UrlSigner>,
            onProcess: Action1<INetService.DownloadProgress>,
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            await: IAwait<Try<Boolean, INetService.DownloadError>>
        ) {
            // Attempts run strictly one after another because downloadOnce suspends until the
            // listener resumes it.
            CoroutineScope(Dispatchers.Default).launch {
                var lastErr: INetService.DownloadError? = null
                while (iterator.hasNext()) {
                    val processor = iterator.next()
                    // Sends DownloadProgress(-1, -1) before every attempt, ahead of any real
                    // counts the listener forwards for that attempt.
                    onProcess.call(INetService.DownloadProgress(-1, -1))
                    // A fresh DownloadInfo leaves the caller's info untouched, so every signer
                    // signs the original downloadPath. With signers A and B, the second attempt
                    // uses B.signUrl(original), not B applied to A's output.
                    val newInfo = INetService.DownloadInfo()
                    newInfo.downloadPath = processor.signUrl(info.downloadPath)
                    newInfo.fileName = info.fileName
                    newInfo.savePath = info.savePath
                    Agl.lm("NetService downloadInternal authedUrl = ${newInfo.downloadPath}")
                    val result = downloadOnce(newInfo, onDownloadStart, onProcess)
                    // A true value means DownloadListener saw onDownloadSuccess; the remaining
                    // signers are not used.
                    if (result.`val`) {
                        await.onSuccess(Try(true, null))
                        return@launch
                    } else {
                        // The non-null assertion holds because every false Try built by
                        // DownloadListener carries an error.
                        val err = result.err!!
                        // Cancellation ends the loop at once, leaving the remaining signers
                        // untried, and reports CANCEL with the same info text.
                        if (err.reason == INetService.DownloadError.Reason.CANCEL) {
                            await.onSuccess(
                                Try(
                                    false,
                                    INetService.DownloadError(
                                        INetService.DownloadError.Reason.CANCEL,
                                        err.info
                                    )
                                )
                            )
                            return@launch
                        } else {
                            // Any other failure moves on to the next signer and replaces the
                            // previous error.
                            lastErr = err
                        }
                    }
                }
                // Only the last non-cancel error's info is reported, and it is always reported as
                // FAILED; with no signer configured there was no attempt, which fails too.
                await.onSuccess(
                    Try(
                        false,
                        INetService.DownloadError(
                            INetService.DownloadError.Reason.FAILED,
                            lastErr?.info ?: "no CDN signer configured"
                        )
                    )
                )
            }
        }

        @JvmStatic
        fun download(
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): ITask<Try<Boolean, INetService.DownloadError>> {
            // Uses info exactly as given, with no URL signing and a single attempt.
            return ITask<Try<Boolean, INetService.DownloadError>> { await ->
                runSingle(info, onDownloadStart, onProcess, await)
            }
        }

        private fun runSingle(
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>,
            await: IAwait<Try<Boolean, INetService.DownloadError>>
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                // Exceptions thrown while the download is started, for example from OkDownloader
                // or onDownloadStart, are routed to onError; a failed download still arrives
                // through onSuccess.
                try {
                    val r = downloadOnce(info, onDownloadStart, onProcess)
                    await.onSuccess(r)
                } catch (t: Throwable) {
                    await.onError(t)
                }
            }
        }

        /**
         * Suspends until DownloadListener resumes the continuation from onDownloadSuccess or
         * onDownloadFailed; a continuation may be resumed only once, so those two callbacks must
         * not both fire for one download.
         */
        private suspend fun downloadOnce(
            info: INetService.DownloadInfo,
            onDownloadStart: Action1<Action0>,
            onProcess: Action1<INetService.DownloadProgress>
        ): Try<Boolean, INetService.DownloadError> = suspendCoroutine { continuation ->
            val cancel = OkDownloader.get().download(
                info.savePath,
                info.fileName,
                info.downloadPath,
                4096,
                DownloadListener(continuation, onProcess)
            )
            // The cancel handle reaches the caller only after download has returned, and
            // runProcessors supplies a new handle for each attempt.
            onDownloadStart.call(CancelAction(cancel))
        }

        /**
         * Adapts OkDownloader's cancel handle to the Action0 type that callers receive.
         */
        private class CancelAction(private val cancel: OkDownloader.OnDownloadCancel) : Action0 {
            override fun call() {
                cancel.cancel()
            }
        }

        /**
         * Bridges OkDownloader callbacks to the suspended downloadOnce call: the terminal
         * callbacks resume it, while progress callbacks only forward counts.
         */
        private class DownloadListener(
            private val continuation: Continuation<Try<Boolean, INetService.DownloadError>>,
            private val progress: Action1<INetService.DownloadProgress>
        ) : com.dc.ee.okdownloader.OkDownloader.OnDownloadListener {
            override fun onDownloadSuccess(s: String) {
                Agl.lm("NetService onDownloadSuccess s = $s")
                val t: Try<Boolean, INetService.DownloadError> = Try(true, null)
                continuation.resume(t)
            }

            /**
             * Forwards counts on whichever thread OkDownloader calls from; this does not resume
             * the coroutine.
             */
            override fun onDownloading(current: Long, total: Long) {
                progress.call(INetService.DownloadProgress(current, total))
                Agl.lm("NetService onDownloading current = $current, total = $total")
            }

            override fun onDownloadFailed(downloadEx: OkDownloader.DownloadEx) {
                Agl.lm("NetService onDownloadFailed downloadEx = ${downloadEx.message}")
                // Only DOWNLOAD_CANCELLED maps to CANCEL, which makes runProcessors stop; a null
                // reason and every other reason map to FAILED, and both carry
                // downloadEx.toString() as info.
                val t: Try<Boolean, INetService.DownloadError> = when (downloadEx.reason) {
                    null -> {
                        Try(
                            false,
                            INetService.DownloadError(
                                INetService.DownloadError.Reason.FAILED,
                                downloadEx.toString()
                            )
                        )
                    }

                    OkDownloader.DownloadEx.FailedReason.DOWNLOAD_CANCELLED -> {
                        Try(
                            false,
                            INetService.DownloadError(
                                INetService.DownloadError.Reason.CANCEL,
                                downloadEx.toString()
                            )
                        )
                    }

                    else -> {
                        Try(
                            false,
                            INetService.DownloadError(
                                INetService.DownloadError.Reason.FAILED,
                                downloadEx.toString()
                            )
                        )
                    }
                }
                continuation.resume(t)
            }
        }
    }
}
