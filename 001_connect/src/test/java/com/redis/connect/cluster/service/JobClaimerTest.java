/*
 * Runs JobClaimer against Redis in two tests. The first checks that processing claim transition
 * events does not replay events already handled on either transition stream. The second checks
 * that a claim request for a job that is not staged is read and leaves nothing pending. Each test
 * resets the Redis connections before it starts.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.cluster.dao.ServiceDao;

import io.lettuce.core.Consumer;
import io.lettuce.core.XReadArgs;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobClaimerTest {

    @Test
    void eachTransitionStreamIsReadFromItsOwnOffset() throws Exception {
        BaseDao.resetRedisConnections(new JobManager().loadJobManagerConfiguration(ConnectTestSupport.loadConfig(Map.of())).getDatabase(), true);
        ServiceDao dao = ServiceDao.INSTANCE;
        String me = ManagementFactory.getRuntimeMXBean().getName();
        JobClaimer claimer = new JobClaimer();
        // This pass runs before anything is published, so the later passes only see the events
        // published below.
        claimer.processPendingClaimTransitionEvents();
        // The task event goes to the task stream and the job event to the job stream, each stream
        // holding one new entry.
        dao.publishJobClaimTransitionEvent("JobClaimer", me, "{connect}:task:orders", "LOAD", "CLAIMED", true);
        dao.publishJobClaimTransitionEvent("JobClaimer", me, "{connect}:job:orders", "STREAM", "CLAIMED", true);
        claimer.processPendingClaimTransitionEvents();

        // A CLAIMED event takes this member off the job's blacklist, so a replay would do it again.
        dao.addClusterMemberToJobBlacklist("JobClaimer", "{connect}:job:orders", me);
        // This third pass must not handle the CLAIMED job event a second time.
        claimer.processPendingClaimTransitionEvents();
        // The blacklist entry added after the second pass is still there, so that event was not
        // replayed.
        assertTrue(dao.isClusterMemberBlackListed("JobClaimer", "{connect}:job:orders", me));
    }

    @Test
    void aRequestForAJobThatIsNoLongerStagedIsRemovedFromTheConsumerGroup() throws Exception {
        // The shared JobManager instance is given the loaded configuration, and its database
        // settings are used for the reset.
        JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();
        jobManager.setJobManagerDTO(jobManager.loadJobManagerConfiguration(ConnectTestSupport.loadConfig(Map.of())));
        BaseDao.resetRedisConnections(jobManager.getJobManagerDTO().getDatabase(), true);
        // The assignment stream and its consumer group must exist before requests are published.
        ClusterDao.INSTANCE.createJobAssignmentStreamAndConsumerGroup("JobClaimer");
        String stream = "{connect}:cluster:stream:jobClaimAssignments";
        String group = "{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup";

        // with no staged job at all, then with another job staged: the claimer reads the request
        // (another consumer finds nothing new) and leaves nothing pending
        for (String staged : new String[] {null, "{connect}:job:other"}) {
            // Only the second pass stages a job, and never "{connect}:job:gone", which is the one
            // requested.
            if (staged != null) {
                ServiceDao.INSTANCE.addJobToStagedJobsSet("JobClaimer", staged);
            }
            ServiceDao.INSTANCE.publishJobClaimToAssignmentStream("JobClaimer", "{connect}:job:gone", "STREAM");
            // A new claimer runs once per pass.
            new JobClaimer().run();
            // The probe consumer gets nothing new from the group, so the request was already
            // delivered.
            assertTrue(ConnectTestSupport.redis.xreadgroup(Consumer.from(group, "probe"), XReadArgs.StreamOffset.lastConsumed(stream)).isEmpty());
            // Zero pending entries means the delivered request did not stay pending in the group.
            assertEquals(0, ConnectTestSupport.redis.xpending(stream, group).getCount());
        }
    }
}
