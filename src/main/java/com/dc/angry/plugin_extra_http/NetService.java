/*
 * Runs HTTP requests and file downloads as ITask values. Requests go through an OkHttp-based
 * HttpCaller whose callback completes the task, and the call's cancel handle is tied to task
 * cancellation. Downloads go through NetDownloader and expose progress as a getter the caller can
 * poll. cdnDownload also passes URL signers that onServiceLoad builds from config, so load must
 * run first; a signer is built for each sort_list name, in list order, that is both configured and
 * present in the factory map.
 */
package com.dc.angry.plugin_extra_http;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.func.Func1;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_extra_http.auth.signer.AuthKeyUrlSigner;
import com.dc.angry.plugin_extra_http.auth.signer.CloudFrontUrlSigner2;
import com.dc.angry.plugin_extra_http.auth.signer.Md5UrlSigner;
import com.dc.angry.plugin_extra_http.auth.UrlSigner;
import com.dc.angry.plugin_extra_http.client.HttpCaller;
import com.dc.angry.plugin_extra_http.client.OkHttpCaller;
import com.dc.angry.plugin_extra_http.download.NetDownloader;
import com.dc.angry.utils.log.Agl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@ServiceProvider({INetService.class})
public class NetService implements IServiceLifecycle<NetService.Config>, INetService {

    private final static String CDN_KEY = "cdn_configs";
    private final static String ALIYUN = "aliyun";
    private final static String AWS = "aws";
    private final static String UCLOUD = "ucloud";
    // Copied from config at load; it stays false until onServiceLoad runs.
    private boolean isReleaseCdnEnv = false;

    private HttpCaller httpClient = new OkHttpCaller();

    // Maps a provider name to the signer constructor it uses; config names missing from this map
    // are skipped without error.
    private final Map<String, Func1<Config.ProviderBean, UrlSigner>> factories = new HashMap<String, Func1<Config.ProviderBean, UrlSigner>>() {{
        put(ALIYUN, AuthKeyUrlSigner::new);
        put(AWS, CloudFrontUrlSigner2::new);
        put(UCLOUD, Md5UrlSigner::new);
    }};
    // Filled at load in sort_list order; cdnDownload hands a fresh iterator over it to
    // NetDownloader.
    private List<UrlSigner> processors = new ArrayList<>();

    @Override
    public void onServiceLoad(Config config) {
        String[] nameArray = config.nameArray;
        Map<String, Config.ProviderBean> providers = config.providers;

        // Example: sort_list ["aws","aliyun","other"] with all three under providers yields
        // [CloudFrontUrlSigner2, AuthKeyUrlSigner], because "other" has no factory. A name
        // repeated in the list adds a second signer.
        for (String name : nameArray) {
            if (!providers.containsKey(name)) {
                continue;
            }
            Config.ProviderBean bean = providers.get(name);
            // A name present in providers but mapped to null is skipped as well.
            if (factories.containsKey(name) && bean != null) {
                processors.add(factories.get(name).call(bean));
            }
        }
        isReleaseCdnEnv = config.isReleaseCdnEnv;
    }

    @Override
    public void onServiceStart() {
        //Do nothing
    }

    @Override
    public void onServiceUnload() {
        //Do nothing
    }

    @Override
    public ITask<HttpReturnInfo> httpGet(HttpRequestInfo request) {
        // The method is overwritten on the caller's own object before the shared path runs;
        // httpPost itself leaves method as the caller set it.
        request.method = "GET";
        return httpPost(request);
    }

    @Override
    public ITask<HttpReturnInfo> httpPost(HttpRequestInfo request) {
        // Fails at once with a params error instead of starting a call.
        if (request == null || TextUtils.isEmpty(request.url)) {
            return Tasker.error(NetExFactory.NET_HTTP_PARAMS_ERROR.create());
        }

        return Tasker.empty().<HttpReturnInfo>hookMap((o, await, cancel) -> {
            String contentType = "";

            // The content type comes from the first header whose key equals "contentType" or
            // "content_type", ignoring case; otherwise an empty string is passed on.
            if (request.header != null) {
                for (Map.Entry<String, String> entry : request.header.entrySet()) {
                    if ("contentType".equalsIgnoreCase(entry.getKey()) || "content_type".equalsIgnoreCase(entry.getKey())) {
                        contentType = entry.getValue();
                        break;
                    }
                }
            } else {
                // A null header map is replaced on the request itself, so the caller's object ends
                // up with a non-null map.
                request.header = new HashMap<>();
            }

            // The check is case-sensitive: only exactly "POST" sends a post, while "post" or null
            // is treated as not post.
            boolean isPost = "POST".equals(request.method);

            Agl.lm("request params = " + request.body, new Object[0]);

            // The cancel handle returned by the caller is registered, so cancelling the task
            // cancels the HTTP call.
            cancel.action(httpClient.request(request.url, request.header, contentType, request.body.getBytes(), isPost, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    await.onError(NetExFactory.NET_REQUEST_FAILED.create(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String result = "";

                        // A response with no body yields an empty result string rather than an
                        // error.
                        if (response.body() != null) {
                            result = response.body().string();
                        }
                        Agl.lm("url = " + request.url + " response = " + result, new Object[0]);
                        Map<String, String> header = new HashMap<>();
                        // Headers are flattened to the first value per name; for example, two
                        // Set-Cookie values keep only the first.
                        for (Map.Entry<String, List<String>> entry : response.headers().toMultimap().entrySet()) {
                            header.put(entry.getKey(), entry.getValue().get(0));
                        }
                        await.onSuccess(new HttpReturnInfo(result, header));
                    } catch (Exception e) {
                        await.onError(NetExFactory.NET_REQUEST_FAILED.create(e));
                    }
                }
            })::cancel);
        }).toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> download(DownloadInfo info, Action1<Func0<DownloadProgress>> progress) {
        // Null or invalid info fails immediately with the params error; failures during the
        // download are mapped to NET_DOWNLOAD_FAILED by doOnError.
        if (info == null || info.paramInvalid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }
        return Tasker.empty().<Try<Boolean, DownloadError>>hookMap((o, await, cancel) -> {
            // Progress starts at (-1, -1) until the downloader reports through p::set; the
            // callback receives p::get, so callers poll the latest value instead of receiving
            // pushes.
            AtomicReference<DownloadProgress> p = new AtomicReference<>(new DownloadProgress(-1L, -1L));
            Func0<DownloadProgress> function = p::get;
            // The downloader supplies its cancel action through cancelAction::set; the hook below
            // calls it only once it is set, so cancelling earlier does nothing.
            AtomicReference<Action0> cancelAction = new AtomicReference<>();
            NetDownloader.download(info, cancelAction::set, p::set).await(await);
            if (progress != null) progress.call(function);
            cancel.action(() -> {
                Action0 action0 = cancelAction.get();
                if (action0 != null) action0.call();
            });
        }).doOnError(e -> Tasker.error(NetExFactory.NET_DOWNLOAD_FAILED.create(e))).toTask();
    }

    @Override
    public ITask<Try<Boolean, DownloadError>> cdnDownload(DownloadInfo info, Action1<Func0<DownloadProgress>> progress) {
        if (info == null || info.paramInvalid()) {
            return Tasker.error(NetExFactory.NET_DOWNLOAD_PARAMS_ERROR.create());
        }
        return Tasker.empty().<Try<Boolean, DownloadError>>hookMap((o, await, cancel) -> {
            AtomicReference<DownloadProgress> p = new AtomicReference<>(new DownloadProgress(-1L, -1L));
            Func0<DownloadProgress> function = p::get;
            AtomicReference<Action0> cancelAction = new AtomicReference<>();
            // Same flow as download, except that the signers built at load are passed in through a
            // new iterator on each call; if no config has been loaded, the iterator is empty.
            NetDownloader.downloadProcessed(processors.iterator(), info, cancelAction::set, p::set).await(await);
            if (progress != null) progress.call(function);
            cancel.action(() -> {
                Action0 action0 = cancelAction.get();
                if (action0 != null) action0.call();
            });
        }).doOnError(e -> Tasker.error(NetExFactory.NET_DOWNLOAD_FAILED.create(e))).toTask();
    }

    @Override
    public boolean isCdnInReleaseEnv() {
        return isReleaseCdnEnv;
    }

    // Bound from JSON through the annotated constructor: sort_list gives the signer order,
    // providers gives the settings for each name, and cdn_release_env gives the flag returned by
    // isCdnInReleaseEnv.
    public static class Config {
        private final String[] nameArray;
        private final Map<String, ProviderBean> providers;
        private final boolean isReleaseCdnEnv;

        @JSONCreator
        Config(@JSONField(name = "sort_list") String[] nameArray,
               @JSONField(name = "providers") Map<String, ProviderBean> providers,
               @JSONField(name = "cdn_release_env") boolean isReleaseCdnEnv) {
            this.nameArray = nameArray;
            this.providers = providers;
            this.isReleaseCdnEnv = isReleaseCdnEnv;
        }

        /**
         * Settings for one CDN provider, read from cdn_url, auth_key, auth_type and auth_time and
         * handed as a whole to the chosen signer constructor.
         */
        public static class ProviderBean {
            private final String authUrl;
            private final String authKey;
            private final String authType;
            private final int authTime;

            @JSONCreator
            public ProviderBean(@JSONField(name = "cdn_url") String authUrl,
                                @JSONField(name = "auth_key") String authKey,
                                @JSONField(name = "auth_type") String authType,
                                @JSONField(name = "auth_time") int authTime) {
                this.authUrl = authUrl;
                this.authKey = authKey;
                this.authType = authType;
                this.authTime = authTime;
            }

            public String getAuthUrl() {
                return authUrl;
            }

            public String getAuthKey() {
                return authKey;
            }

            public String getAuthType() {
                return authType;
            }

            /**
             * Boxes the stored int, so the result is never null.
             */
            public Integer getAuthTime() {
                return authTime;
            }
        }
    }
}
