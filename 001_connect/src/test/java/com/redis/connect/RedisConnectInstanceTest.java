/*
 * Tests one member started in this JVM, checked both through its REST endpoints and through the
 * Redis keys it keeps. The member is started once in start with a copied credentials directory and
 * the rotation listener on. Each test then checks one area: startup and leader election, member
 * configuration and capacity, cleanup endpoints, transition logs, log levels, the OpenAPI and
 * Prometheus endpoints, and credentials rotation. flushDeletesOnlyTheConnectKeys is ordered last
 * because it deletes the cluster keys the other tests rely on.
 */
package com.redis.connect;

import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.PropertiesReaderUtils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.apache.commons.io.monitor.FileAlterationObserver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.redis.connect.ConnectTestSupport.redis;
import static com.redis.connect.ConnectTestSupport.restUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One member started by main with the OTEL metrics, the REST API and the credentials rotation
 * listener on a copy of the credentials directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisConnectInstanceTest {

    /**
     * The leader's lease key; it holds the current leader's member id and has a TTL that the
     * leader keeps renewing.
     */
    static final String LEASE = "{connect}:cluster:leader:heartbeat";
    /**
     * The tests expect the member to use this JVM's runtime name as its cluster member id.
     */
    static final String ID = ManagementFactory.getRuntimeMXBean().getName();
    static Path credentials;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("credentials");
        // The credentials file is copied so that the rotation test can append to the copy without
        // touching the one under config.
        credentials = Files.copy(Path.of("../config/credentials/redisconnect_credentials_jobmanager.properties"), dir.resolve("redisconnect_credentials_jobmanager.properties"));
        ConnectTestSupport.startMember(Map.of("credentials.dir.path", dir.toString(), "credentials.rotation.event.listener.enabled", "true",
                "job.claim.attempt.interval", "1000"));
    }

    /**
     * A new HttpClient for each call; failures are rethrown unchecked, so it can be used inside
     * await lambdas.
     */
    static HttpResponse<String> call(String method, String url) {
        try {
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void memberStartsAndIsElectedLeaderWhoseLeaseIsRenewed() throws Exception {
        // The member writes its log to a file named after this JVM's process id.
        String log = Files.readString(Path.of("logs/redis-connect-" + ProcessHandle.current().pid() + ".log"));
        assertTrue(log.contains("Started Redis Connect Instance v" + PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision")));
        assertEquals(1, redis.exists("{connect}:cluster:member:config:" + ID));
        assertTrue(redis.xinfoGroups("{connect}:cluster:stream:jobClaimAssignments").toString().contains("jobClaimAssignmentsConsumerGroup"));

        // The leader endpoint answers with the id as a JSON string followed by a newline.
        ConnectTestSupport.await(30000, () -> call("GET", restUrl("/cluster/leader")).body().equals("\"" + ID + "\"\n"));
        // Sleeps past the lease's remaining TTL plus 500 ms, so the key still holds ID only if the
        // leader renewed it in the meantime.
        Thread.sleep(redis.pttl(LEASE) + 500);
        assertEquals(ID, redis.get(LEASE));
    }

    @Test
    void memberConfigAndCapacityAreReadAndUnknownMembersRejected() {
        assertTrue(call("GET", restUrl("/cluster/member/config/" + ID)).body().contains("\"clusterMemberId\" : \"" + ID + "\""));
        // With a single member, its capacity and the cluster's total capacity both equal
        // job.claim.max.capacity.
        assertEquals(ConnectTestSupport.config.getProperty("job.claim.max.capacity") + "\n", call("GET", restUrl("/cluster/member/capacity/" + ID)).body());
        assertTrue(call("GET", restUrl("/cluster/members/config")).body().contains("\"restAPIPort\" : " + ConnectTestSupport.config.getProperty("rest.api.port")));
        assertEquals(ConnectTestSupport.config.getProperty("job.claim.max.capacity") + "\n", call("GET", restUrl("/cluster/members/capacity")).body());
        for (String path : new String[] {"/cluster/member/config/nobody@nowhere", "/cluster/member/capacity/nobody@nowhere"}) {
            HttpResponse<String> unknown = call("GET", restUrl(path));
            assertEquals(422, unknown.statusCode());
            assertTrue(unknown.body().contains("ClusterMemberId: nobody@nowhere does not exist"), unknown.body());
        }
    }

    @Test
    void memberConfigsAreDeletedAndRehydrated() throws Exception {
        redis.set("{connect}:cluster:member:config:gone@host", "{}");
        // The DELETE removes every member config key, including the planted one for gone@host; the
        // running member then writes its own back within 5 s.
        assertEquals("SUCCESS\n", call("DELETE", restUrl("/cluster/members/config")).body());
        assertEquals(0, redis.exists("{connect}:cluster:member:config:gone@host"));
        ConnectTestSupport.await(5000, () -> redis.exists("{connect}:cluster:member:config:" + ID) == 1);
    }

    @Test
    void inactiveJobAssignmentConsumersAreDeleted() {
        // Adds an idle consumer named gone@host to the assignment group, which the endpoint below
        // must remove.
        redis.xgroupCreateconsumer("{connect}:cluster:stream:jobClaimAssignments",
                io.lettuce.core.Consumer.from("{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup", "gone@host"));
        assertEquals("SUCCESS\n", call("DELETE", restUrl("/cluster/jobAssignmentQueue/consumers/inactive")).body());
        assertFalse(redis.xinfoConsumers("{connect}:cluster:stream:jobClaimAssignments", "{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup").toString().contains("gone@host"));
    }

    @Test
    void transitionLogsAndJobClaimsAreListedAndAnUnknownStatusRejected() {
        // Publishes a transition event directly, so the log endpoint has an entry to list without
        // a real job.
        ServiceDao.INSTANCE.publishJobClaimTransitionEvent("JobOrchestrator", ID, "{connect}:task:orders:1", "LOAD", "COMPLETED", false);
        assertTrue(call("GET", restUrl("/cluster/log/taskClaimTransitions")).body().contains("\"jobId\" : \"{connect}:task:orders:1\""));
        assertEquals(200, call("GET", restUrl("/cluster/log/jobClaimTransitions")).statusCode());
        // No job has been saved in this JVM, so the list of claims is empty.
        assertEquals("[ ]\n", call("GET", restUrl("/cluster/jobs/claim/all")).body());
        HttpResponse<String> unknown = call("GET", restUrl("/cluster/jobs/claim/bogus"));
        assertEquals(422, unknown.statusCode());
        // The status is uppercased before validation, so "bogus" is reported as BOGUS.
        assertTrue(unknown.body().contains("Invalid JobStatus: BOGUS"), unknown.body());
    }

    @Test
    void logLevelIsChangedAndRead() {
        assertEquals("SUCCESS\n", call("POST", restUrl("/cluster/member/loglevel/redis-connect-heartbeat/WARN")).body());
        assertEquals("\"redis-connect-heartbeat level: WARN\"\n", call("GET", restUrl("/cluster/member/loglevel/redis-connect-heartbeat")).body());
        assertEquals("LoggerName does not exist\n", call("GET", restUrl("/cluster/member/loglevel/nobody")).body());
    }

    @Test
    void openApiDocumentAndPrometheusExporterAnswer() {
        // The OpenAPI document is served at the root of the REST port, not under /connect/api/v1,
        // and Prometheus listens on its own port.
        assertTrue(call("GET", "http://127.0.0.1:" + ConnectTestSupport.config.getProperty("rest.api.port") + "/v3/api-docs").body().contains("/connect/api/v1/cluster/leader"));
        assertEquals(200, call("GET", "http://127.0.0.1:" + ConnectTestSupport.config.getProperty("prometheus.port") + "/metrics").statusCode());
    }

    /**
     * The listener polls at most once a minute; the test runs the observer's poll itself.
     */
    @Test
    @SuppressWarnings("unchecked")
    void changedJobManagerCredentialsFileResetsTheConnections() throws Exception {
        Object before = BaseDao.boSyncCommands;
        // Appending a comment line changes the file without changing any credential, so the
        // observer's next check reports it.
        Files.writeString(credentials, "# rotated\n", StandardOpenOption.APPEND);
        Field observers = CredentialsUtils.class.getDeclaredField("OBSERVER_MAP");
        observers.setAccessible(true);
        ((Map<String, FileAlterationObserver>) observers.get(null)).values().forEach(FileAlterationObserver::checkAndNotify);
        // A new command object shows that the connections were rebuilt; the REST call that follows
        // checks they still work.
        assertNotSame(before, BaseDao.boSyncCommands);
        assertEquals(200, call("GET", restUrl("/cluster/member/config/" + ID)).statusCode());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void flushDeletesOnlyTheConnectKeys() {
        redis.set("{connect}:job:orders", "x");
        redis.set("other", "x");
        assertEquals("SUCCESS\n", call("DELETE", restUrl("/cluster/database/flush")).body());
        // Both the planted job key and the cluster's own stream are gone, while the key without
        // the prefix stays.
        assertEquals(0, redis.exists("{connect}:job:orders", "{connect}:cluster:stream:jobClaimAssignments"));
        assertEquals(1, redis.exists("other"));
    }
}
