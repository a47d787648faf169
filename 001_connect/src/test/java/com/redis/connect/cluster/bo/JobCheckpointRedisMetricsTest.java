package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.service.MetricsReporterProvider;
import com.redis.connect.pipeline.JobPipeline;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static com.redis.connect.ConnectTestSupport.redis;
import static com.redis.connect.JobRestSupport.job;
import static com.redis.connect.JobRestSupport.rest;
import static com.redis.connect.JobRestSupport.saveConfig;
import static com.redis.connect.JobRestSupport.stage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checkpoint jobs (get latest, save, delete; plain and distributed with the secondary index) and
 * the REDIS metrics of a running job, on a member with cluster.metrics.type=REDIS.
 */
class JobCheckpointRedisMetricsTest {

    @BeforeAll
    static void start() throws Exception {
        ConnectTestSupport.startMember(Map.of("cluster.metrics.type", "REDIS", "job.claim.attempt.interval", "1000",
                "cluster.election.attempt.interval", "1000"));
    }

    private static void startAndAwaitClaim(String jobName) throws Exception {
        assertTrue(rest("POST", "/job/transition/start/" + jobName + "/STREAM").body().startsWith("SUCCESS"));
        await(20000, () -> JobManagerProvider.INSTANCE.getInstance().getJobProducer("{connect}:job:" + jobName) != null);
    }

    private static void stop(String jobName) throws Exception {
        assertTrue(rest("POST", "/job/transition/stop/" + jobName).body().startsWith("SUCCESS"));
        await(10000, () -> JobManagerProvider.INSTANCE.getInstance().getJobProducer("{connect}:job:" + jobName) == null);
    }

    private static long samples(String series) {
        return (Long) redis.tsInfo(series).get(1);
    }

    @Test
    void checkpointAdvancesIsSavedAndDeletedWhileRedisMetricsAreReportedUntilTheJobStops() throws Exception {
        String checkpointPath = "/job/checkpoint/{connect}:job:cpjob";
        String series = "{connect}:job:metric:cpjob:C:throughput";
        assertEquals("SUCCESS\n", saveConfig("cpjob", job("cpjob")).body());
        String first = redis.xadd("cpjob-in", "key", "cp:1", "op", "C", "fields", "{\"n\":1}");
        assertThrows(Exception.class, () -> redis.tsInfo(series));

        startAndAwaitClaim("cpjob");
        await(5000, () -> rest("GET", checkpointPath).body().contains(first));
        String second = redis.xadd("cpjob-in", "key", "cp:1", "op", "U", "fields", "{\"n\":2}");
        await(5000, () -> rest("GET", checkpointPath).body().contains(second));
        assertEquals("2", redis.hget("cp:1", "n"));

        // the reporter (every 5 s) creates the job's series once and adds a sample on each run
        await(6000, () -> redis.exists(series) == 1 && samples(series) >= 1);
        long samples = samples(series);
        MetricsReporterProvider.INSTANCE.getInstance().report();
        assertTrue(samples(series) > samples);
        stop("cpjob");
        samples = samples(series);
        MetricsReporterProvider.INSTANCE.getInstance().report();
        assertEquals(samples, samples(series));
        // another job whose name starts with this one's keeps its series
        redis.hset("{connect}:job:metric:cpjob2:latency", "n", "1");
        assertEquals("SUCCESS\n", rest("DELETE", "/job/metrics/cpjob").body());
        assertTrue(redis.keys("{connect}:job:metric:cpjob:*").isEmpty());
        assertEquals(1, redis.exists("{connect}:job:metric:cpjob2:latency"));

        // a saved checkpoint makes the restarted job skip the entries up to it
        String skipped = redis.xadd("cpjob-in", "key", "cp:2", "op", "C", "fields", "{\"n\":0}");
        assertEquals("SUCCESS\n", rest("POST", checkpointPath, "application/json", "{\"cpjob-in\":\"" + skipped + "\"}").body());
        assertTrue(rest("GET", checkpointPath).body().contains(skipped));
        startAndAwaitClaim("cpjob");
        redis.xadd("cpjob-in", "key", "cp:3", "op", "C", "fields", "{\"n\":0}");
        await(5000, () -> redis.exists("cp:3") == 1);
        assertEquals(0, redis.exists("cp:2"));
        stop("cpjob");

        assertEquals("SUCCESS\n", rest("DELETE", "/job/checkpoint/cpjob").body());
        assertTrue(rest("GET", checkpointPath).body().contains("No checkpoint was found"));
    }

    @Test
    void distributedCheckpointsAreFoundThroughTheSecondaryIndexAndDeletedWithIt() throws Exception {
        String checkpointPath = "/job/checkpoint/{connect}:job:txjob";
        ObjectNode job = job("txjob");
        stage(job).put("checkpointTransactionsEnabled", true);
        assertEquals("SUCCESS\n", saveConfig("txjob", job).body());
        startAndAwaitClaim("txjob");

        // one checkpoint hash per hash slot of the keys (more than a search's default page of
        // 10), each written in its own millisecond; the latest is the newest of them
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            ids.add(redis.xadd("txjob-in", "key", "tx:" + i, "op", "C", "fields", "{\"n\":0}"));
            String key = "tx:" + i;
            await(5000, () -> redis.exists(key) == 1);
            Thread.sleep(2);
        }
        String first = ids.get(0);
        String newest = ids.get(11);
        assertEquals(12, redis.keys("connect:cp:txjob:*").size());
        assertTrue(rest("GET", checkpointPath).body().contains("\"txjob-in\" : \"" + newest + "\""));
        JobPipeline pipeline = ((BaseJobProducer) JobManagerProvider.INSTANCE.getInstance().getJobProducer("{connect}:job:txjob")).getJobPipeline();
        assertEquals(12, pipeline.getCheckpointReader().getAllCheckpointsInTimeOrder("{connect}:job:txjob").size());
        stop("txjob");

        // after a restart, a failed transaction rolls the key's checkpoint back to the one before
        // it (the write fails on a key of another type) and stops the job
        startAndAwaitClaim("txjob");
        redis.set("tx:1", "not a hash");
        redis.xadd("txjob-in", "key", "tx:1", "op", "U", "fields", "{\"n\":1}");
        await(10000, () -> rest("GET", "/job/claim/txjob").body().contains("\"jobStatus\" : \"STOPPED\""));
        assertEquals(first, redis.hget(CheckpointReader.getDistributedCheckpointName("connect:cp:txjob", "tx:1"), "txjob-in"));

        // a saved checkpoint is written in a transaction with an expiry and becomes the latest
        String body = "{\"txjob-in\":\"9-0\",\"connect:timestamp\":\"" + System.currentTimeMillis() + "\"}";
        assertEquals("SUCCESS\n", rest("POST", checkpointPath, "application/json", body).body());
        assertTrue(redis.ttl("connect:cp:txjob:{manual-skip}") > 0);
        assertTrue(rest("GET", checkpointPath).body().contains("\"txjob-in\" : \"9-0\""));

        // delete removes the indexed checkpoints and the index, and nothing outside its prefix
        assertEquals("SUCCESS\n", rest("DELETE", "/job/checkpoint/txjob").body());
        assertTrue(redis.keys("connect:cp:txjob*").isEmpty());
        assertEquals(2, redis.exists("tx:1", "tx:2"));
        assertThrows(Exception.class, () -> redis.ftInfo(ServiceUtils.INSTANCE.createCheckpointSecondaryIndexName("{connect}:job:txjob")));
    }
}
