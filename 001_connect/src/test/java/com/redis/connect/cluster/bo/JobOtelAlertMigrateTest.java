/*
 * Tests a member running OTEL metrics and mail alerts, with a GreenMail SMTP server in this JVM.
 * The setup reads the base configuration itself to derive the SMTP port and the credentials path,
 * writes a credentials file that adds the SMTP login, starts the member with those overrides, and
 * then starts the mail server. One test checks a job's Prometheus counters and its checkpointed
 * source time and sequence. Another checks that an entry without an operation stops its job and
 * sends an alert. The third moves a running job to a second member in a child JVM.
 */
package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManagerProvider;

import java.io.FileReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static com.redis.connect.ConnectTestSupport.config;
import static com.redis.connect.ConnectTestSupport.redis;
import static com.redis.connect.JobRestSupport.job;
import static com.redis.connect.JobRestSupport.rest;
import static com.redis.connect.JobRestSupport.saveConfig;
import static com.redis.connect.JobRestSupport.startSecondMember;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a member with OTEL metrics and mail alerts (an SMTP server on rest.api.port - 5800): the
 * Prometheus counters of a job, the alert of a job stopped by an invalid entry, and the migration
 * of a job to a second member (a child JVM on rest.api.port + 1 and prometheus.port + 1).
 */
class JobOtelAlertMigrateTest {

    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        Properties base = new Properties();
        // Read here because config is still unset before startMember, and both the SMTP port and
        // the credentials path come from the base file.
        try (FileReader reader = new FileReader(System.getProperty("JOB_MANAGER_CONFIG_PATH", "../config/jobmanager.properties"))) {
            base.load(reader);
        }
        // For example, rest.api.port 8282 puts the SMTP server on port 2482.
        int smtpPort = Integer.parseInt(base.getProperty("rest.api.port")) - 5800;
        // the member's credentials file with the SMTP login (the alert is sent with it)
        Path credentials = Files.createTempDirectory("credentials");
        // The member's credentials file plus the SMTP username and password that the alert mail is
        // sent with.
        Files.writeString(credentials.resolve("redisconnect_credentials_jobmanager.properties"), Files.readString(Path.of(base.getProperty("credentials.dir.path"),
                "redisconnect_credentials_jobmanager.properties")) + "\nmail.smtp.username=alert\nmail.smtp.password=secret\n");
        ConnectTestSupport.startMember(Map.of("credentials.dir.path", credentials.toString(), "job.claim.attempt.interval", "1000", "cluster.election.attempt.interval", "1000",
                "mail.alert.enabled", "true", "mail.smtp.host", "127.0.0.1", "mail.smtp.port", String.valueOf(smtpPort),
                "mail.smtp.start.tls.enable", "false", "mail.to", "ops@connect.example"));
        smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
        // The same login that was added to the credentials file, so the member's SMTP
        // authentication matches.
        smtp.setUser("ops@connect.example", "alert", "secret");
        smtp.start();
    }

    @AfterAll
    static void stop() {
        smtp.stop();
    }

    /**
     * Sends the start transition, then waits until this JVM's job manager has a producer for the
     * job, which means this member claimed it.
     */
    private static void startAndAwaitClaim(String jobName) throws Exception {
        assertTrue(rest("POST", "/job/transition/start/" + jobName + "/STREAM").body().startsWith("SUCCESS"));
        await(20000, () -> JobManagerProvider.INSTANCE.getInstance().getJobProducer("{connect}:job:" + jobName) != null);
    }

    @Test
    void prometheusEndpointShowsTheJobsCounters() throws Exception {
        ObjectNode job = job("otjob");
        ((ObjectNode) job.get("source")).put("sourceTransactionTimeSequenceEnabled", true);
        assertEquals("SUCCESS\n", saveConfig("otjob", job).body());
        startAndAwaitClaim("otjob");
        String txTime = String.valueOf(System.currentTimeMillis() - 1000);
        // The entry carries a source transaction time one second in the past and the sequence 7.
        redis.xadd("otjob-in", "key", "ot:1", "op", "C", "fields", "{\"n\":1}", "src:tx:time", txTime, "src:tx:seq", "7");
        await(5000, () -> redis.exists("ot:1") == 1);
        // the pass-through strategy keeps the entry's time and sequence
        await(5000, () -> txTime.equals(redis.hget("connect:cp:otjob", "src:tx:time")));
        assertEquals("7", redis.hget("connect:cp:otjob", "src:tx:seq"));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + config.getProperty("prometheus.port") + "/metrics")).build();
        String metrics = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // (?s) lets .* match across lines, so the pattern finds the labelled counter anywhere in
        // the exposition text.
        assertTrue(metrics.matches("(?s).*event_operation_throughput_total\\{[^}]*connect_job=\"otjob\",connect_operation=\"Create\".*"), metrics);
        assertTrue(metrics.matches("(?s).*event_job_starts_total\\{[^}]*connect_job=\"otjob\".*"), metrics);
        // latency and lag use their own buckets (150 and 125 are not among the default bounds)
        assertTrue(metrics.contains("le=\"150.0\"") && metrics.contains("le=\"125.0\""), metrics);
    }

    @Test
    void invalidEntryIsDroppedAndLoggedAndTheJobItStopsSendsItsAlert() throws Exception {
        assertEquals("SUCCESS\n", saveConfig("badjob", job("badjob")).body());
        startAndAwaitClaim("badjob");
        // The entry has no op field, which the job treats as an invalid change event.
        redis.xadd("badjob-in", "key", "bad:1", "fields", "{\"n\":1}");
        await(10000, () -> Arrays.stream(smtp.getReceivedMessages())
                .anyMatch(m -> GreenMailUtil.getHeaders(m).contains("Subject: JobId: {connect}:job:badjob STOPPED on ")));
        assertTrue(rest("GET", "/job/claim/badjob").body().contains("\"jobStatus\" : \"STOPPED\""));
        // The invalid entry is dropped, so its key is never written.
        assertEquals(0, redis.exists("bad:1"));
        String log = Files.readString(Path.of("logs/redis-connect-" + ProcessHandle.current().pid() + ".log"));
        assertTrue(log.contains("received an invalid change event"));
        assertFalse(log.contains("NullPointerException"));
    }

    @Test
    void migrateMovesTheJobToTheOtherMember() throws Exception {
        assertEquals("SUCCESS\n", saveConfig("migjob", job("migjob")).body());
        startAndAwaitClaim("migjob");
        Process secondMember = startSecondMember();
        try {
            await(30000, () -> redis.keys("{connect}:cluster:member:config:" + secondMember.pid() + "@*").size() == 1);
            // The job id in the path contains braces, which rest percent-encodes.
            assertTrue(rest("POST", "/job/transition/migrate/{connect}:job:migjob").body().startsWith("SUCCESS"));
            await(20000, () -> rest("GET", "/job/claim/migjob").body().contains("\"jobOwner\" : \"" + secondMember.pid() + "@"));
            // Once the child owns the claim, this member no longer has a producer for the job.
            assertEquals(null, JobManagerProvider.INSTANCE.getInstance().getJobProducer("{connect}:job:migjob"));
            // This entry can only be written to Redis by the migrated job now running on the
            // child.
            redis.xadd("migjob-in", "key", "mig:1", "op", "C", "fields", "{\"n\":1}");
            await(10000, () -> redis.exists("mig:1") == 1);
        } finally {
            secondMember.destroy();
            // Waits for the child to exit, so its ports are free for any later child member.
            secondMember.waitFor();
        }
    }
}
