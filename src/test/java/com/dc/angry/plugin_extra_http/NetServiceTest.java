/*
 * Runs INetService against a JDK HttpServer on loopback port 28480, whose FileHandler is built
 * from the plugin_extra_http section of the asset config and the key in aws-pk.der. The server
 * starts before each test and stops after it, so no test shares a running server. FileHandler
 * records which CDN served each cdnDownload in served and marks CDNs as failing through setDown.
 * Downloads are written to the app cache's downloads directory, where the tests compare them byte
 * for byte with FileHandler.contentOf.
 */
package com.dc.angry.plugin_extra_http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.arch.Try;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.app.SdkTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.FileHandler;

/**
 * The net service against the stand-in file host and CDN (stub.server.FileHandler), which each test serves on the
 * CDN's configured port.
 */
public class NetServiceTest extends SdkTestBase {

    /**
     * The config path is relative to the working directory, so the tests must run from the module
     * root.
     */
    private static final String CONFIG = "src/main/assets/angry_sdk_config.json";
    /**
     * BASE must use the same port the server binds to below and the one the config's CDN addresses
     * point at.
     */
    private static final String BASE = "http://127.0.0.1:28480";
    private HttpServer server;
    private FileHandler files;
    private INetService net;
    private File dir;

    @Before
    public void serveFiles() throws Exception {
        JSONObject section = JSON.parseObject(new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8))
                .getJSONObject("plugin_extra_http");
        files = new FileHandler(section, "src/main/assets/aws-pk.der");
        // The second argument to create is the connection backlog of 20.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 28480), 20);
        server.createContext("/", files);
        server.start();
        net = ServiceFinderProxy.findService(INetService.class);
        // The directory must match the savePath that info() sets, since the byte checks read files
        // from here.
        dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
    }

    @After
    public void stopServing() {
        // stop(0) closes the server without waiting, which frees port 28480 for the next test's
        // @Before.
        server.stop(0);
    }

    @Test
    public void getsPostsDownloadsAndDownloadsFromTheCdn() throws Exception {
        INetService.HttpRequestInfo get = new INetService.HttpRequestInfo();
        get.url = BASE + "/echo?role=1";
        // /echo reflects the method and the query in its JSON body, and the method again in the
        // x-echo-method header.
        INetService.HttpReturnInfo got = result(net.httpGet(get));
        JSONObject echo = JSON.parseObject(got.body);
        assertEquals("GET", echo.getString("method"));
        assertEquals("role=1", echo.getString("query"));
        assertEquals("GET", got.header.get("x-echo-method"));

        INetService.HttpRequestInfo post = new INetService.HttpRequestInfo();
        post.url = BASE + "/echo";
        // The "contentType" header key comes back as the echo's content_type.
        post.header = new HashMap<>(Collections.singletonMap("contentType", "application/json"));
        post.body = "{\"a\":1}";
        echo = JSON.parseObject(result(net.httpPost(post)).body);
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals("application/json", echo.getString("content_type"));

        // download fetches a full URL, while cdnDownload below takes a path relative to whichever
        // CDN serves it.
        assertTrue(result(net.download(info(BASE + "/files/a.bin", "a.bin"), null)).getVal());
        assertArrayEquals(FileHandler.contentOf("a.bin"), Files.readAllBytes(new File(dir, "a.bin").toPath()));

        assertTrue(result(net.cdnDownload(info("cdn/b.bin", "b.bin"), null)).getVal());
        assertArrayEquals(FileHandler.contentOf("b.bin"), Files.readAllBytes(new File(dir, "b.bin").toPath()));
        // With every CDN up, only "aliyun" serves, so it is the first one tried.
        assertEquals(Collections.singletonList("aliyun"), files.served);
    }

    /** Each CDN's signed URL passes its check; a CDN down hands over to the next of sort_list, the last failure ends it. */
    @Test
    public void cdnDownloadSignsForEachCdnInTurn() throws Exception {
        files.setDown("aliyun");
        assertTrue(result(net.cdnDownload(info("cdn/c.bin", "c.bin"), null)).getVal());
        files.setDown("aliyun", "aws");
        assertTrue(result(net.cdnDownload(info("cdn/c.bin", "c.bin"), null)).getVal());
        // These two calls show the order aliyun, aws, ucloud: with aliyun down aws served, and
        // with aws also down ucloud served.
        assertEquals(Arrays.asList("aws", "ucloud"), files.served);

        files.setDown("aliyun", "aws", "ucloud");
        // With all three down, the Try holds no value, the reason is FAILED, and no partial file
        // is left behind.
        Try<Boolean, INetService.DownloadError> failed = result(net.cdnDownload(info("cdn/d.bin", "d.bin"), null));
        assertFalse(failed.getVal());
        assertEquals(INetService.DownloadError.Reason.FAILED, failed.getErr().reason);
        assertFalse(new File(dir, "d.bin").exists());
    }

    /** A request made for httpPost with only url and body set is a POST; one for httpGet sends no body. */
    @Test
    public void requestDefaultsAndParameterErrors() throws Exception {
        INetService.HttpRequestInfo post = new INetService.HttpRequestInfo();
        post.url = BASE + "/echo";
        post.body = "x=1";
        // With no header set, httpPost still sends a POST.
        assertEquals("POST", JSON.parseObject(result(net.httpPost(post)).body).getString("method"));

        INetService.HttpRequestInfo none = new INetService.HttpRequestInfo();
        // An empty request is refused with 910001, and an empty DownloadInfo with 910003.
        assertEquals(910001, (int) ((INetService.NetEx) error(net.httpGet(none))).getCode());
        assertEquals(910003, (int) ((INetService.NetEx) error(net.download(new INetService.DownloadInfo(), null))).getCode());

        INetService.HttpRequestInfo refused = new INetService.HttpRequestInfo();
        // Nothing listens on port 1, so the connection fails with 910002.
        refused.url = "http://127.0.0.1:1/nothing";
        assertEquals(910002, (int) ((INetService.NetEx) error(net.httpGet(refused))).getCode());
    }

    /** With no CDN configured, cdnDownload ends (failed) instead of never. */
    @Test
    public void cdnDownloadWithoutSignersFails() throws Exception {
        // The service is built directly and loaded with an empty sort_list and providers, so no
        // CDN can serve.
        NetService bare = new NetService();
        bare.onServiceLoad(JSON.parseObject("{\"sort_list\":[],\"providers\":{}}", NetService.Config.class));
        Try<Boolean, INetService.DownloadError> failed = result(bare.cdnDownload(info("cdn/e.bin", "e.bin"), null));
        assertFalse(failed.getVal());
        assertEquals(INetService.DownloadError.Reason.FAILED, failed.getErr().reason);
    }

    /**
     * Every download goes to dir under the given name, so the file checks know where to look.
     */
    private INetService.DownloadInfo info(String path, String name) {
        INetService.DownloadInfo info = new INetService.DownloadInfo();
        info.downloadPath = path;
        info.fileName = name;
        info.savePath = dir.getAbsolutePath();
        return info;
    }
}
