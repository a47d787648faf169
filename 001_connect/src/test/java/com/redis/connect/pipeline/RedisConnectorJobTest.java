/*
 * Runs the sample job, and a copy named failjob, through the REST API of a member started once for
 * the class. The tests cover config validation and deletion, a stream job that copies entries into
 * hashes and resumes from its checkpoint after a restart, and a failed hash write that does not
 * stall later entries. Progress is watched through Redis keys and the shared JobManager's producer
 * for the job id.
 */
package com.redis.connect.pipeline;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.pipeline.producer.JobProducer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static com.redis.connect.JobRestSupport.job;
import static com.redis.connect.JobRestSupport.rest;
import static com.redis.connect.JobRestSupport.saveConfig;
import static com.redis.connect.JobRestSupport.stage;
import static com.redis.connect.ConnectTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example job (config/samples/redis-job.json) through the REST API of a started member.
 */
class RedisConnectorJobTest {

    /**
     * The producer returned for a job id is polled: non-null once the job runs, a different
     * instance after a restart, and null after a stop.
     */
    private static final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Claim and election intervals of 1000 ms let claiming and leader election happen within
        // the await timeouts used below.
        ConnectTestSupport.startMember(Map.of("job.claim.attempt.interval", "1000", "cluster.election.attempt.interval", "1000"));
    }

    @Test
    void configIsSavedValidatedRefusedAndDeleted() throws Exception {
        ObjectNode job = job("redis-job");
        ArrayNode stages = (ArrayNode) job.get("pipeline").get("stages");
        // The copy of the first stage keeps its checkpointStageIndicator, so the pipeline has two
        // checkpoint stages and the save is refused.
        stages.add(((ObjectNode) stages.get(0).deepCopy()).put("index", 2));
        assertTrue(saveConfig("redis-job", job).body().contains("JobPipeline can only have a single stage with checkpointStageIndicator=true"));
        // With the copy removed, the remaining stage is renamed to a stage name the save rejects
        // as nonexistent.
        stages.remove(1);
        ((ObjectNode) stages.get(0)).put("stageName", "REDIS_SINK");
        assertTrue(saveConfig("redis-job", job).body().contains("JobPipeline Stage: REDIS_SINK does not exist"));

        // A fresh unmodified config saves. The exact body is "SUCCESS\n", while the validate call
        // below returns "SUCCESS \n" with a space.
        assertEquals("SUCCESS\n", saveConfig("redis-job", job("redis-job")).body());
        assertTrue(rest("GET", "/job/config/redis-job").body().contains("\"stageName\" : \"REDIS_HASH_SINK\""));
        assertEquals("SUCCESS \n", rest("GET", "/job/transition/validate/connections/redis-job").body());
        // A LOAD start is refused because the source database type is the streams message broker.
        assertTrue(rest("POST", "/job/transition/start/redis-job/LOAD").body().contains("DatabaseType: REDIS_STREAMS_MESSAGE_BROKER is not supported for initial load tasks"));

        assertEquals(200, rest("DELETE", "/job/config/redis-job").statusCode());
        assertTrue(rest("GET", "/job/config/redis-job").body().contains("Job Config for JobName: redis-job does not exist"));
    }

    @Test
    void streamJobCopiesEntriesIntoHashesAndResumesFromItsCheckpoint() throws Exception {
        String jobId = "{connect}:job:redis-job";
        Path printed = Path.of("redis-job_changeEvents.txt");
        // The file is deleted first, so the check after the run only sees this run's output.
        Files.deleteIfExists(printed);
        ObjectNode job = job("redis-job");
        ((ObjectNode) job.get("pipeline")).put("postProcessorName", "printChangeEventToFile");
        assertEquals("SUCCESS\n", saveConfig("redis-job", job).body());
        // This entry is added before the job starts, and it is still copied once the job runs.
        redis.xadd("redis-job-in", "key", "order:1", "op", "C", "fields", "{\"id\":1,\"tags\":[\"a\"],\"item\":\"pen\"}");

        assertEquals(200, rest("POST", "/job/transition/start/redis-job/STREAM").statusCode());
        await(20000, () -> redis.exists("order:1") == 1);
        // The fields JSON is flattened into hash fields: the number becomes "1" and the array
        // keeps its JSON text.
        assertEquals(Map.of("id", "1", "tags", "[\"a\"]", "item", "pen"), redis.hgetall("order:1"));
        assertTrue(rest("GET", "/job/claim/redis-job").body().contains("\"jobStatus\" : \"CLAIMED\""));

        redis.xadd("redis-job-in", "key", "order:1", "op", "U", "fields", "{\"id\":1,\"item\":\"ink\"}");
        redis.xadd("redis-job-in", "key", "order:2", "op", "C", "fields", "{\"id\":2}");
        // The delete entry is the last one, and its id is what the checkpoint must reach.
        String last = redis.xadd("redis-job-in", "key", "order:1", "op", "D", "fields", "{}");
        await(5000, () -> redis.exists("order:1") == 0 && redis.exists("order:2") == 1);
        // The checkpoint hash holds, per input stream, the id of the last entry processed.
        await(5000, () -> last.equals(redis.hget("connect:cp:redis-job", "redis-job-in")));
        assertTrue(Files.readString(printed).contains("key=order:1, operation=U"));

        // a restarted job resumes after its checkpoint, so it does not write order:2 again
        redis.del("order:2");
        // The restart is sent only after the cluster leader heartbeat key exists.
        await(15000, () -> redis.exists("{connect}:cluster:leader:heartbeat") == 1);
        // The current producer is kept, so the restart can be detected by a new instance.
        JobProducer producer = jobManager.getJobProducer(jobId);
        assertEquals(200, rest("POST", "/job/transition/restart/redis-job").statusCode());
        await(10000, () -> jobManager.getJobProducer(jobId) != null && jobManager.getJobProducer(jobId) != producer);
        redis.xadd("redis-job-in", "key", "order:3", "op", "C", "fields", "{\"id\":3}");
        await(5000, () -> redis.exists("order:3") == 1);
        // order:2 stays deleted, so the entries up to the checkpoint were not processed again
        // after the restart.
        assertFalse(redis.exists("order:2") == 1);

        assertEquals(200, rest("POST", "/job/transition/stop/redis-job").statusCode());
        await(10000, () -> jobManager.getJobProducer(jobId) == null);
        assertTrue(rest("GET", "/job/claim/redis-job").body().contains("\"jobStatus\" : \"STOPPED\""));
        // The claim is deleted only after the stop has been seen, and afterwards it is reported as
        // missing.
        assertEquals(200, rest("DELETE", "/job/claim/redis-job").statusCode());
        assertTrue(rest("GET", "/job/claim/redis-job").body().contains("do not exist"));
    }

    @Test
    void aWriteThatFailsDoesNotHoldBackTheLaterWrites() throws Exception {
        String jobId = "{connect}:job:failjob";
        ObjectNode job = job("failjob");
        // the timer flushes an entry's two writes, the caller flushes every fourth write
        stage(job).put("batchSize", 4);
        assertEquals("SUCCESS\n", saveConfig("failjob", job).body());
        assertEquals(200, rest("POST", "/job/transition/start/failjob/STREAM").statusCode());
        await(20000, () -> jobManager.getJobProducer(jobId) != null);

        // the hash write fails on a key of another type (its checkpoint is written in the same
        // flush); the entries after it are still written
        redis.set("fail:1", "not a hash");
        String failed = redis.xadd("failjob-in", "key", "fail:1", "op", "C", "fields", "{\"id\":1}");
        // The checkpoint still advances to the failed entry's id.
        await(5000, () -> failed.equals(redis.hget("connect:cp:failjob", "failjob-in")));
        // Each later entry must be written in turn, within 5000 ms.
        for (String key : new String[] {"fail:2", "fail:3"}) {
            redis.xadd("failjob-in", "key", key, "op", "C", "fields", "{\"id\":2}");
            await(5000, () -> redis.exists(key) == 1);
        }
        assertEquals(200, rest("POST", "/job/transition/stop/failjob").statusCode());
        await(10000, () -> jobManager.getJobProducer(jobId) == null);
    }
}
