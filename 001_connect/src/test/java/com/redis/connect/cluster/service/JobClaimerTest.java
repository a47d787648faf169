package com.redis.connect.cluster.service;

import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.cluster.dao.ServiceDao;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JobClaimerTest {

    @Test
    void eachTransitionStreamIsReadFromItsOwnOffset() throws Exception {
        BaseDao.resetRedisConnections(new JobManager().loadJobManagerConfiguration(ConnectTestSupport.loadConfig(Map.of())).getDatabase(), true);
        ServiceDao dao = ServiceDao.INSTANCE;
        String me = ManagementFactory.getRuntimeMXBean().getName();
        JobClaimer claimer = new JobClaimer();
        claimer.processPendingClaimTransitionEvents();
        dao.publishJobClaimTransitionEvent("JobClaimer", me, "{connect}:task:orders", "LOAD", "CLAIMED", true);
        dao.publishJobClaimTransitionEvent("JobClaimer", me, "{connect}:job:orders", "STREAM", "CLAIMED", true);
        claimer.processPendingClaimTransitionEvents();

        // A CLAIMED event takes this member off the job's blacklist, so a replay would do it again.
        dao.addClusterMemberToJobBlacklist("JobClaimer", "{connect}:job:orders", me);
        claimer.processPendingClaimTransitionEvents();
        assertTrue(dao.isClusterMemberBlackListed("JobClaimer", "{connect}:job:orders", me));
    }
}
