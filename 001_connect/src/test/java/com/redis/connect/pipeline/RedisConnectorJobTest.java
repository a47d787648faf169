package com.redis.connect.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.pipeline.producer.JobProducer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static com.redis.connect.ConnectTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example job (config/samples/redis-job.json) through the REST API of a started member.
 */
class RedisConnectorJobTest {

    private static final HttpClient http = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

    @BeforeAll
    static void start() throws Exception {
        ConnectTestSupport.startMember(Map.of("job.claim.attempt.interval", "1000", "cluster.election.attempt.interval", "1000"));
    }

    private static ObjectNode sample() throws Exception {
        String json = Files.readString(Path.of("../config/samples/redis-job.json"));
        return (ObjectNode) mapper.readTree(json.replace("redis://127.0.0.1:6390", ConnectTestSupport.config.getProperty("redis.connection.url")));
    }

    private static HttpResponse<String> rest(String method, String path, ObjectNode job) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ConnectTestSupport.restUrl(path.replace("{", "%7B").replace("}", "%7D"))));
        if (job == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "multipart/form-data; boundary=b").method(method, HttpRequest.BodyPublishers.ofString(
                    "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"job.json\"\r\n\r\n" + job + "\r\n--b--\r\n"));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void configIsSavedValidatedRefusedAndDeleted() throws Exception {
        ObjectNode job = sample();
        ArrayNode stages = (ArrayNode) job.get("pipeline").get("stages");
        stages.add(((ObjectNode) stages.get(0).deepCopy()).put("index", 2));
        assertTrue(rest("POST", "/job/config/redis-job", job).body().contains("JobPipeline can only have a single stage with checkpointStageIndicator=true"));
        stages.remove(1);
        ((ObjectNode) stages.get(0)).put("stageName", "REDIS_SINK");
        assertTrue(rest("POST", "/job/config/redis-job", job).body().contains("JobPipeline Stage: REDIS_SINK does not exist"));

        assertEquals("SUCCESS\n", rest("POST", "/job/config/redis-job", sample()).body());
        assertTrue(rest("GET", "/job/config/redis-job", null).body().contains("\"stageName\" : \"REDIS_HASH_SINK\""));
        assertEquals("SUCCESS \n", rest("GET", "/job/transition/validate/connections/redis-job", null).body());
        assertTrue(rest("POST", "/job/transition/start/redis-job/LOAD", null).body().contains("DatabaseType: REDIS_STREAMS_MESSAGE_BROKER is not supported for initial load tasks"));

        assertEquals(200, rest("DELETE", "/job/config/redis-job", null).statusCode());
        assertTrue(rest("GET", "/job/config/redis-job", null).body().contains("Job Config for JobName: redis-job does not exist"));
    }

    @Test
    void streamJobCopiesEntriesIntoHashesAndResumesFromItsCheckpoint() throws Exception {
        String jobId = "{connect}:job:redis-job";
        Path printed = Path.of("redis-job_changeEvents.txt");
        Files.deleteIfExists(printed);
        ObjectNode job = sample();
        ((ObjectNode) job.get("pipeline")).put("postProcessorName", "printChangeEventToFile");
        assertEquals("SUCCESS\n", rest("POST", "/job/config/redis-job", job).body());
        redis.xadd("orders", "key", "order:1", "op", "C", "fields", "{\"id\":1,\"tags\":[\"a\"],\"item\":\"pen\"}");

        assertEquals(200, rest("POST", "/job/transition/start/redis-job/STREAM", null).statusCode());
        await(20000, () -> redis.exists("order:1") == 1);
        assertEquals(Map.of("id", "1", "tags", "[\"a\"]", "item", "pen"), redis.hgetall("order:1"));
        assertTrue(rest("GET", "/job/claim/redis-job", null).body().contains("\"jobStatus\" : \"CLAIMED\""));

        redis.xadd("orders", "key", "order:1", "op", "U", "fields", "{\"id\":1,\"item\":\"ink\"}");
        redis.xadd("orders", "key", "order:2", "op", "C", "fields", "{\"id\":2}");
        String last = redis.xadd("orders", "key", "order:1", "op", "D", "fields", "{}");
        await(5000, () -> redis.exists("order:1") == 0 && redis.exists("order:2") == 1);
        await(5000, () -> last.equals(redis.hget("connect:cp:redis-job", "orders")));
        assertTrue(Files.readString(printed).contains("key=order:1, operation=U"));

        // a restarted job resumes after its checkpoint, so it does not write order:2 again
        redis.del("order:2");
        await(15000, () -> redis.exists("{connect}:cluster:leader:heartbeat") == 1);
        JobProducer producer = jobManager.getJobProducer(jobId);
        assertEquals(200, rest("POST", "/job/transition/restart/redis-job", null).statusCode());
        await(10000, () -> jobManager.getJobProducer(jobId) != null && jobManager.getJobProducer(jobId) != producer);
        redis.xadd("orders", "key", "order:3", "op", "C", "fields", "{\"id\":3}");
        await(5000, () -> redis.exists("order:3") == 1);
        assertFalse(redis.exists("order:2") == 1);

        assertEquals(200, rest("POST", "/job/transition/stop/redis-job", null).statusCode());
        await(10000, () -> jobManager.getJobProducer(jobId) == null);
        assertTrue(rest("GET", "/job/claim/redis-job", null).body().contains("\"jobStatus\" : \"STOPPED\""));
        assertEquals(200, rest("DELETE", "/job/claim/redis-job", null).statusCode());
        assertTrue(rest("GET", "/job/claim/redis-job", null).body().contains("do not exist"));
    }
}
