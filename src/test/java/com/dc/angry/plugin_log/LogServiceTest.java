/*
 * Checks the log plugin's file and upload paths. System lines written through AKLogger must reach
 * a file named by today's date. Stored records must be uploaded to a Collector that can refuse
 * them, and they are deleted only after it keeps them. A backlog goes up in batches of at most
 * 100, full log files are archived with a cap on archives, and old files are trimmed. Before each
 * test the file logger's init flag is cleared, and logDir and today are derived from
 * CachePathUtils and the date. The last test works on a FileLogRepository directly.
 */
package com.dc.angry.plugin_log;

import static com.dc.angry.plugin_log.LogTests.await;
import static com.dc.angry.plugin_log.LogTests.awaitRetried;
import static com.dc.angry.plugin_log.LogTests.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IDoMonitorService;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.plugin_log.log.logger.SystemLogger;
import com.dc.angry.plugin_log.log.repository.FileLogRepository;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.app.SdkTestBase;
import com.dc.app.TaskResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stub.server.Collector;

/**
 * System log files, stored and uploaded logs (to the stand-in server's collector), and
 * their rules: batches, delete after acceptance, rotation.
 */
public class LogServiceTest extends SdkTestBase {

    private File logDir;
    /**
     * The name is angry_log- plus the date as yyyy_MM_dd. Locale.US keeps the digits and
     * separators independent of the device locale.
     */
    private File today;

    @Before
    public void freshFileLogger() throws Exception {
        // This must happen before any logging, so that the native logger loads again with this
        // test's cache directory.
        LogTests.newProcessForFileLogger();
        logDir = new File(CachePathUtils.getLogDirPath());
        today = new File(logDir, "angry_log-" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date()));
    }

    @Test
    public void systemLogLineLandsInTodaysFile() throws Exception {
        AKLogger.info("a test system line", "Caller", "Caller.java", 7);

        await("today's log file", () -> read(today).contains("a test system line"));
        // Each line records its caller as class(file:line), so the arguments above appear as
        // Caller(Caller.java:7).
        assertTrue(read(today).contains("Caller(Caller.java:7)"));
    }

    @Test
    public void recordsAreStoredUploadedAndDeletedOnlyOnceTheCollectorKeptThem() throws Exception {
        Collector collector = LogTests.collector();
        try {
            // Refusing first keeps every record in its database, so each row can be counted before
            // an upload removes it.
            collector.refuse(true);
            AKLogger.event("test_event", "stored_event", Collections.singletonMap("k", "v"));
            AKLogger.vital("test_vital", "stored_vital", Collections.singletonMap("k", "v"));
            // doMonitor writes to the big_data database, beside the event and vital stores.
            ServiceFinderProxy.findService(IDoMonitorService.class).doMonitor(Collections.singletonMap("marker", "stored_big"));

            await("the rows", () -> rows("angry_event", "stored_event") == 1 && rows("angry_vital", "stored_vital") == 1
                    && rows("big_data", "stored_big") == 1);

            // a failed upload is tried again a minute later
            awaitRetried("refused uploads", () -> posted(collector, "angry_event", "stored_event", false)
                    && posted(collector, "angry_vital", "stored_vital", false) && posted(collector, "big_data", "stored_big", false));
            // A refused upload deletes nothing: each store still holds its one row after the retry
            // was refused.
            assertEquals(1, rows("angry_event", "stored_event"));
            assertEquals(1, rows("angry_vital", "stored_vital"));
            assertEquals(1, rows("big_data", "stored_big"));

            // Once the collector keeps the uploads, all three rows must go. Only acceptance
            // removes a row.
            collector.refuse(false);
            awaitRetried("kept uploads", () -> posted(collector, "angry_event", "stored_event", true)
                    && posted(collector, "angry_vital", "stored_vital", true) && posted(collector, "big_data", "stored_big", true));
            await("rows deleted", () -> rows("angry_event", "stored_event") + rows("angry_vital", "stored_vital") + rows("big_data", "stored_big") == 0);
        } finally {
            // The refusal is turned off even when an assertion fails, so later tests see a
            // collector that keeps uploads.
            collector.refuse(false);
        }
    }

    @Test
    public void aBacklogGoesUpInBatchesOfAHundred() throws Exception {
        Collector collector = LogTests.collector();
        try {
            collector.refuse(true);
            // 150 records is more than one batch can carry, so the upload must be split.
            for (int i = 0; i < 150; i++) {
                AKLogger.event("test_event", "batch_" + i, Collections.singletonMap("k", i));
            }
            await("150 rows", () -> rows("angry_event", "batch_") == 150);
            // At least one refused post must exist before acceptance is switched on, so the whole
            // backlog is already waiting when uploads start.
            awaitRetried("a refusal", () -> posted(collector, "angry_event", "batch_", false));

            collector.refuse(false);
            awaitRetried("the backlog uploaded", () -> rows("angry_event", "batch_") == 0);
            // Only kept angry_event posts that hold batch records are counted. For 150 records
            // this gives at least two posts, for example 100 and 50.
            List<Integer> batches = collector.posts().stream()
                    .filter(post -> post.kept && "angry_event".equals(post.body.getString("msg_tag")) && post.body.toJSONString().contains("batch_"))
                    .map(post -> post.body.getJSONArray("data_array").size()).collect(Collectors.toList());
            assertTrue(batches.toString(), batches.size() >= 2 && batches.stream().allMatch(size -> size <= 100));
            // Across all kept posts, the batch records must add up to exactly 150. A record sent
            // twice would push the sum past 150, and a lost record would bring it below.
            assertEquals(150, collector.posts().stream().filter(post -> post.kept)
                    .mapToLong(post -> post.body.getJSONArray("data_array").stream().filter(r -> r.toString().contains("batch_")).count()).sum());
        } finally {
            collector.refuse(false);
        }
    }

    @Test
    public void aFullFileIsArchivedAtMostFiveArchivesStayAndOldFilesGo() throws Exception {
        assertTrue(logDir.isDirectory() || logDir.mkdirs());
        // 2 MiB of one byte stands for a file that has reached its size limit.
        byte[] full = new byte[2 * 1024 * 1024];
        java.util.Arrays.fill(full, (byte) 'x');
        long now = System.currentTimeMillis();
        File[] archives = new File[6];
        for (int i = 0; i < archives.length; i++) {
            archives[i] = new File(logDir, today.getName() + "-old" + i + ".cache");
            Files.write(archives[i].toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
            // old0 is made 10 minutes old and old5 5 minutes old, so old0 and old1 are the oldest
            // archives.
            assertTrue(archives[i].setLastModified(now - (10 - i) * 60_000L));
        }
        File expired = new File(logDir, "angry_log-2000_01_01");
        Files.write(expired.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        // This file is made 31 days old, past the 30-day limit checked below.
        assertTrue(expired.setLastModified(now - 31L * 24 * 60 * 60 * 1000));
        // the full file comes last: the SDK's own logging may archive it before the line below does
        Files.write(today.toPath(), full);

        AKLogger.info("a line after the full file");

        // The file shrinks below 2 MiB only once it has been archived, and a new file holds the
        // new line.
        await("the new file", () -> today.length() < full.length && read(today).contains("a line after the full file"));
        File[] left = logDir.listFiles((dir, name) -> name.startsWith("angry_log") && name.endsWith(".cache"));
        // Six prepared archives plus the new one make seven. Five are kept, so the two oldest,
        // old0 and old1, are removed.
        assertEquals(5, left.length);
        assertFalse(archives[0].exists());
        assertFalse(archives[1].exists());
        // the archive also holds what the logger had buffered, flushed into it before the rename
        assertTrue(java.util.Arrays.stream(left).anyMatch(file -> file.length() >= full.length));

        // Moving the main looper 10 s lets the delayed trimming run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await("the file older than 30 days trimmed", () -> !expired.exists());
        // The age trim removes only the 31-day file. The archives left by the count limit stay.
        assertTrue(archives[2].exists());
    }

    @Test
    public void linesWrittenAfterABatchIsReadStayWhenTheBatchIsTakenOff() {
        FileLogRepository<SystemLogger.SystemLogBean> repository = new FileLogRepository<>("test_lines", SystemLogger.SystemLogBean.class);
        TaskResult.finish(repository.put(new SystemLogger.SystemLogBean("t1", "info", "first", null)));
        // get returns the stored records together with an Action0 that removes exactly that batch.
        Tuple2<List<SystemLogger.SystemLogBean>, Action0> batch = TaskResult.finish(repository.get()).value;
        TaskResult.finish(repository.put(new SystemLogger.SystemLogBean("t2", "info", "second", null)));

        // The removal runs after "second" was written, and it must take only the line that the
        // batch read.
        batch.getItem2().call();
        assertEquals(Collections.singletonList("second"), TaskResult.finish(repository.get()).value.getItem1().stream()
                .map(SystemLogger.SystemLogBean::getLog_info).collect(Collectors.toList()));
    }

    /**
     * A post matches on its kept flag, its msg_tag, and the text anywhere in its JSON body.
     */
    private static boolean posted(Collector collector, String tag, String text, boolean kept) {
        return collector.posts().stream().anyMatch(post -> post.kept == kept
                && tag.equals(post.body.getString("msg_tag")) && post.body.toJSONString().contains(text));
    }

    /**
     * A missing or unreadable file reads as "", so an await condition stays false instead of
     * throwing.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
