/*
 * Checks that looking up a job's claims by its bare name still returns exactly one claim when a
 * blacklist entry exists under the same job id. Redis is reset first, and the claim and the
 * blacklist entry are written directly through the DAOs.
 */
package com.redis.connect.cluster.dao;

import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.dto.JobClaimDTO;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JobClaimDaoTest {

    @Test
    void claimsOfAJobAreFoundWhileItHasABlacklist() throws Exception {
        // Connections are rebuilt from the default config with no overrides before anything is
        // written.
        BaseDao.resetRedisConnections(new JobManager().loadJobManagerConfiguration(ConnectTestSupport.loadConfig(Map.of())).getDatabase(), true);
        JobClaimDao.INSTANCE.save("JobOrchestrator", "{connect}:job:orders", "STOPPED", "UNASSIGNED");
        ServiceDao.INSTANCE.addClusterMemberToJobBlacklist("JobOrchestrator", "{connect}:job:orders", "member-1");

        // The lookup uses the name "orders", while both writes used the full id
        // "{connect}:job:orders".
        Set<JobClaimDTO> claims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", "orders");
        assertEquals(1, claims.size());
        assertEquals("STOPPED", claims.iterator().next().getJobStatus());
    }
}
