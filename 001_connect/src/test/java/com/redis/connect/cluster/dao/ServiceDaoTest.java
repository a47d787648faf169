/*
 * Exercises ServiceDao against Redis in four areas: the leader heartbeat lease, a transaction seen
 * from another thread, the job and task claim transition streams, and pending entries in the job
 * claim assignment consumer group. The connection reset in @BeforeAll runs once for the class, so
 * data from one test stays for the others. Each test works on its own keys or streams.
 */
package com.redis.connect.cluster.dao;

import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManager;

import io.lettuce.core.Consumer;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.models.stream.PendingMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceDaoTest {

    /**
     * The service name passed as the first argument of every DAO call.
     */
    private static final String SERVICE = "JobClaimer";
    private static final ServiceDao dao = ServiceDao.INSTANCE;

    @BeforeAll
    static void connect() throws Exception {
        BaseDao.resetRedisConnections(new JobManager().loadJobManagerConfiguration(ConnectTestSupport.loadConfig(Map.of())).getDatabase(), true);
    }

    @Test
    void leaderLeaseIsTakenOnceAndRenewed() {
        // The first member to ask gets "OK". While the key exists, a second member's attempt
        // returns null, so the lease has a single holder.
        assertEquals("OK", dao.createClusterLeaderHeartbeatLeaseOnlyIfNotNull(SERVICE, "member-1", 5000));
        assertNull(dao.createClusterLeaderHeartbeatLeaseOnlyIfNotNull(SERVICE, "member-2", 5000));
        // Renewing with 60000 ms makes pttl exceed the 5000 ms set at creation, which shows the
        // renewal replaced the expiry and kept member-1 as the value.
        dao.renewHeartbeatLease(SERVICE, "{connect}:cluster:leader:heartbeat", 60000, "member-1");
        assertEquals("member-1", dao.getClusterLeader(SERVICE));
        assertTrue(ConnectTestSupport.redis.pttl("{connect}:cluster:leader:heartbeat") > 5000);
    }

    @Test
    void anOpenTransactionDoesNotQueueOtherThreadsCommands() throws Exception {
        // The job is staged before the transaction opens, so the read below has something to find.
        dao.addJobToStagedJobsSet(SERVICE, "{connect}:job:staged");
        dao.beginTransaction(SERVICE);
        try {
            // isJobStaged runs on a pool thread while this thread holds an open transaction, and
            // must return true before endTransaction runs.
            assertTrue(CompletableFuture.supplyAsync(() -> dao.isJobStaged(SERVICE, "{connect}:job:staged")).get());
        } finally {
            // Ended in finally, so the shared connection is never left inside a transaction for
            // the following tests.
            dao.endTransaction(SERVICE);
        }
    }

    @Test
    void transitionEventLandsOnTheStreamOfItsJobType() {
        dao.beginTransaction(SERVICE);
        // Both events are published inside one transaction. The STREAM job event and the LOAD task
        // event must end up on separate streams.
        dao.publishJobClaimTransitionEvent(SERVICE, "member-1", "{connect}:job:orders", "STREAM", "STAGED", true);
        dao.publishJobClaimTransitionEvent(SERVICE, "member-1", "{connect}:task:orders", "LOAD", "STAGED", false);
        dao.endTransaction(SERVICE);

        List<StreamMessage<String, String>> jobEvents = dao.readAllJobClaimTransitionEvents(SERVICE);
        List<StreamMessage<String, String>> taskEvents = dao.readAllTaskClaimTransitionEvents(SERVICE);
        assertEquals(1, jobEvents.size());
        // Every field comes back as a string, including isActionable, which is stored as "true".
        assertEquals(Map.of("instanceName", "member-1", "jobId", "{connect}:job:orders", "jobType", "STREAM",
                "transitionEvent", "STAGED", "isActionable", "true"), jobEvents.get(0).getBody());
        assertEquals("{connect}:task:orders", taskEvents.get(0).getBody().get("jobId"));
        // The last generated id of the task stream must equal the id of the task event just read.
        assertEquals(taskEvents.get(0).getId(), dao.getLastGeneratedIdByClaimTransitionsStream(SERVICE, "{connect}:cluster:stream:taskClaimTransitions"));
        // Reading the job stream after the id of its only entry returns nothing, so that read
        // excludes the given id.
        assertTrue(dao.readJobClaimTransitionEvent(SERVICE, "{connect}:cluster:stream:jobClaimTransitions", jobEvents.get(0).getId()).isEmpty());
    }

    @Test
    @SuppressWarnings("rawtypes")
    void pendingClaimsAreFoundAndClaimedByAnotherMember() {
        // The stream and consumer group are created before the request is published.
        ClusterDao.INSTANCE.createJobAssignmentStreamAndConsumerGroup(SERVICE);
        dao.publishJobClaimToAssignmentStream(SERVICE, "{connect}:job:claims", "STREAM");
        Consumer<String> first = Consumer.from("{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup", "member-1");
        Consumer<String> second = Consumer.from("{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup", "member-2");

        // member-1 reads the single published request, with a count of 4.
        List<StreamMessage> claimed = dao.claimJobClaimRequestsFromAssignmentStream(SERVICE, first, 4, 0, "{connect}:cluster:stream:jobClaimAssignments");
        assertEquals(1, claimed.size());
        assertEquals("{connect}:job:claims", claimed.get(0).getBody().get("jobId"));

        // The entry read above stays pending under member-1 until it is removed from the group.
        List<PendingMessage> pending = dao.recoverPendingJobClaimsFromAssignmentStream(SERVICE, 4);
        assertEquals("member-1", pending.get(0).getConsumer());
        assertEquals(1, dao.getJobClaimRequestsFromAssignmentStream(SERVICE, pending.get(0).getId(), pending.get(0).getId()).size());
        // Claiming by id moves the pending entry to member-2, as the next pending list shows.
        assertEquals(1, dao.claimJobClaimRequestFromAssignmentStream(SERVICE, second, pending.get(0).getId()).size());
        assertEquals("member-2", dao.recoverPendingJobClaimsFromAssignmentStream(SERVICE, 4).get(0).getConsumer());

        // After removal the group has no pending entries left.
        dao.removeJobClaimFromJobAssignmentStreamConsumerGroup(SERVICE, pending.get(0).getId());
        assertTrue(dao.recoverPendingJobClaimsFromAssignmentStream(SERVICE, 4).isEmpty());
    }
}
