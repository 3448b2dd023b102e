/*
 * Declares HTTP get and post over HttpRequestInfo and HttpReturnInfo, and downloads whose task
 * ends with a Try of Boolean or DownloadError while progress reaches the caller through a getter.
 * NetExFactory builds NetEx errors, each constant fixing one code from CONST_ERROR.code_main and
 * one message.
 */
package com.dc.angry.api.service.external;

import android.text.TextUtils;

import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.ex.IExFactory;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;

import java.util.Map;

/**
 * Plain HTTP calls and file downloads for the game and the SDK.
 */
public interface INetService {

    ITask<HttpReturnInfo> httpGet(HttpRequestInfo request);

    ITask<HttpReturnInfo> httpPost(HttpRequestInfo request);

    /**
     * Ends with Try(true, null), or Try(false, error) where the download failed or was cancelled.
     * progress gets a getter of the latest progress.
     */
    ITask<Try<Boolean, DownloadError>> download(DownloadInfo info, Action1<Func0<DownloadProgress>> progress);

    /**
     * As download, with downloadPath a path on the CDN, signed by each configured CDN in turn.
     */
    ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo info, Action1<Func0<DownloadProgress>> progress);

    boolean isCdnInReleaseEnv();

    /**
     * Defaults apply when unset: method is "POST", body is the empty string, and header stays
     * null.
     */
    class HttpRequestInfo {
        public String url;
        public String method = "POST";
        public Map<String, String> header;
        public String body = "";
    }

    /**
     * Holds the response body and headers exactly as the constructor receives them; the fields
     * stay public and mutable.
     */
    class HttpReturnInfo {
        public String body;
        public Map<String, String> header;

        public HttpReturnInfo(String body, Map<String, String> header) {
            this.body = body;
            this.header = header;
        }
    }

    /**
     * All three strings must be non-empty before a download; paramInvalid checks this.
     */
    class DownloadInfo {
        public String downloadPath;
        public String fileName;
        public String savePath;

        /**
         * Returns true when any of the three is null or empty, since TextUtils.isEmpty treats both
         * alike; for example, fileName "" with the other two set still returns true.
         */
        public boolean paramInvalid() {
            return TextUtils.isEmpty(downloadPath) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(savePath);
        }
    }

    /**
     * An immutable snapshot of a download's progress. The share done is current divided by total,
     * so 512 of 2048 is 25%, and a total of 0 needs guarding before dividing.
     */
    class DownloadProgress {
        public final long current;
        public final long total;

        public DownloadProgress(long current, long total) {
            this.current = current;
            this.total = total;
        }
    }

    /**
     * reason tells a cancellation apart from a failure; info is free text about the cause.
     */
    class DownloadError {
        public enum Reason {
            CANCEL, FAILED
        }

        public final Reason reason;
        public final String info;

        public DownloadError(Reason reason, String info) {
            this.reason = reason;
            this.info = info;
        }
    }

    /**
     * The create overloads differ only in which of cause, sub code and sub message they fill; code
     * and message always come from the constant.
     */
    enum NetExFactory implements IExFactory<NetEx> {
        NET_HTTP_PARAMS_ERROR(CONST_ERROR.code_main.net_http_param_error, "调用网络请求接口时，传参存在问题"),
        NET_REQUEST_FAILED(CONST_ERROR.code_main.net_request_failed, "网络请求失败"),
        NET_DOWNLOAD_PARAMS_ERROR(CONST_ERROR.code_main.net_download_param_failed, "调用下载接口时，传参存在问题"),
        NET_DOWNLOAD_FAILED(CONST_ERROR.code_main.net_download_failed, "下载文件失败");

        private final int code;
        private final String message;

        NetExFactory(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Every other overload ends here, so each NetEx carries this constant's code and message.
         */
        @Override
        public NetEx create(Throwable cause, Integer subCode, String subMessage) {
            return new NetEx(message, code, cause, subCode, subMessage);
        }

        /**
         * The sub code stays null, and the sub message is taken from the cause through
         * DcEx.extractSubMessage.
         */
        @Override
        public NetEx create(Throwable cause) {
            return create(cause, null, DcEx.extractSubMessage(cause));
        }

        /**
         * Passes a null cause, so the result has no cause, a null sub code and whatever
         * extractSubMessage gives for null.
         */
        @Override
        public NetEx create() {
            return create(null);
        }
    }

    class NetEx extends DcEx {
        /**
         * Private, so only code inside INetService, meaning NetExFactory, can build a NetEx.
         */
        private NetEx(String message, int code, Throwable cause, Integer subCode, String subMessage) {
            super(message, code, cause, subCode, subMessage);
        }
    }
}
