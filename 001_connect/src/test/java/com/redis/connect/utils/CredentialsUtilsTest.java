/*
 * Checks that stopping a job's credentials rotation listener ends its file monitor thread, twice
 * in a row on a new temp directory. A monitor thread is recognised by a FileAlterationMonitor
 * frame in its stack.
 */
package com.redis.connect.utils;

import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CredentialsUtilsTest {

    private static long monitorThreads() {
        // Any thread in the JVM with a frame of that class is counted, so other monitors would
        // change the count.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(FileAlterationMonitor.class.getName()))).count();
    }

    @Test
    void stoppingAJobsListenerEndsItsMonitorThread() throws Exception {
        String credentials = Files.createTempDirectory("credentials").toString();
        for (int cycle = 0; cycle < 2; cycle++) {
            CredentialsUtils.INSTANCE.startCredentialsRotationEventListener(credentials, 60000, "redis", "rotjob");
            // Exactly one monitor must run after each start, so the second cycle also shows the
            // first cycle's thread is gone.
            assertEquals(1, monitorThreads());
            CredentialsUtils.INSTANCE.stopCredentialsRotationEventListener(credentials, "redis", "rotjob");
            // Polled for up to 5000 ms, since the thread may end some time after the stop call.
            await(5000, () -> monitorThreads() == 0);
        }
    }
}
