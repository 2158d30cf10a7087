/*
 * Runs one signed-in zone through the whole logging flow, in an order that matters. Log mode is
 * turned on, then an app log line and a crash are written, and both must end up in the single zone
 * log file. The page then writes its own log file, and the log upload is pumped until the local
 * zone server stores a zip that holds that log file. Last, log mode is turned off and the log
 * directory must be gone, so it is removed only after the upload.
 */
package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weltavia.InquestLogcatHandler.InquestExceptionHandler;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/** The zone's log mode, the log file it fills, crashes in it, the page's log lines and the log upload. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Test
    public void loggingOnFillsTheZoneLogThatIsUploaded() throws Exception {
        SignedIn s = new SignedIn();
        s.call("SiteHandler", "setAppState", new JSONArray("[2]"));
        // The page sends logMode as the string "1", but getAppLogModeData answers it as an int.
        assertEquals("SUCCESS", SignInTest.answer(s, "AnyConnect", "setLoggingMode", new JSONArray("[{\"logMode\":\"1\"}]")).getString("status"));
        assertEquals(1, SignInTest.data(s, "AnyConnect", "getAppLogModeData", new JSONArray()).getInt("logMode"));

        Log.d("LoggingTest", "a line from the app");
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("a crash");
        // The handler is given a lambda as the handler to pass crashes on to. assertSame shows the
        // crash is logged and then handed on as the same object, not wrapped or replaced.
        new InquestExceptionHandler((t, e) -> handedOn.set(e)).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());
        File[] logs = Configuration.getLogFile();
        // Exactly one log file is expected, and its name is later looked for among the zip
        // entries.
        assertEquals(1, logs.length);
        String log = IQUtils.readFile(logs[0]);
        // Lines are written as "tag : message", and the crash uses the tag RunTimeCrash.
        assertTrue(log, log.contains("LoggingTest : a line from the app") && log.contains("RunTimeCrash : a crash"));

        SignInTest.answer(s, "AnyConnect", "logToFile", new JSONArray("[{\"fileName\":\"page.txt\",\"fileContent\":\"from the page\"}]"));
        // Only the end is checked, because the written line has something before a space ahead of
        // the page's text and ends with a newline.
        assertTrue(IQUtils.readFile(new File(Configuration.getCurrentAppZoneLogsCacheFolder(), "page.txt")).endsWith(" from the page\n"));

        assertEquals("SUCCESS", SignInTest.answer(s, "AnyConnect", "uploadAppZoneLog", new JSONArray()).getString("status"));
        File uploads = new File(ZoneServerProcess.store(), "uploads/log/5e1d0c0ffee0a001");
        File[] sent = null;
        // Polls at most 100 times at 200 ms of pumped host time each, about 20 seconds. If nothing
        // arrives, sent is still null or empty and sent[0] fails.
        for (int i = 0; i < 100 && (sent == null || sent.length == 0); i++) {
            s.host.pump(Duration.ofMillis(200));
            sent = uploads.listFiles();
        }
        StringBuilder entries = new StringBuilder();
        // Only entry names are collected, separated by spaces, so a failed assertion prints every
        // name.
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(sent[0]))) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.append(e.getName()).append(' ');
            }
        }
        assertTrue(entries.toString(), entries.toString().contains(logs[0].getName()));
        // settle gives the result dialog time to appear; the screen text shows a dialog as
        // "[message] [Ok]".
        s.host.settle(Duration.ofSeconds(1));
        assertTrue(s.screen.toString(), s.screen.toString().contains("[" + s.app.getString(R.string.upload_log_success_msg) + "] [Ok]"));

        // logging off removes the zone log
        SignInTest.answer(s, "AnyConnect", "setLoggingMode", new JSONArray("[{\"logMode\":\"0\"}]"));
        assertEquals(0, SignInTest.data(s, "AnyConnect", "getAppLogModeData", new JSONArray()).getInt("logMode"));
        // Turning logging off removes the whole app log directory, not only the file.
        assertFalse(new File(Configuration.getAppLogFileDirPath()).exists());
    }
}
