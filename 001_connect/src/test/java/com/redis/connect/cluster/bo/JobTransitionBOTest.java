/*
 * Checks that migrating a claimed job fails with a capacity error when the only member that could
 * take it is on the job's blacklist. The test writes the whole cluster state itself before calling
 * migrate: the job config, a CLAIMED claim owned by "other-member", the job id in the staged jobs
 * set, and a claimer heartbeat key for that owner.
 */
package com.redis.connect.cluster.bo;

import com.redis.connect.ConnectTestSupport;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.utils.ServiceUtils;

import java.lang.management.ManagementFactory;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobTransitionBOTest {

    @Test
    void migrateDoesNotChooseAMemberBlacklistedForTheJob() throws Exception {
        // The claim attempt interval is passed to startMember as a config override of 1000.
        ConnectTestSupport.startMember(Map.of("job.claim.attempt.interval", "1000"));
        String jobId = "{connect}:job:orders";
        JobDTO job = new JobDTO();
        job.setJobName("orders");
        JobDao.INSTANCE.save("JobOrchestrator", job);
        JobClaimDao.INSTANCE.save("JobOrchestrator", new JobClaimDTO(jobId, "CLAIMED", "other-member", "STREAM"));
        ServiceDao.INSTANCE.addJobToStagedJobsSet("JobOrchestrator", jobId);
        // The heartbeat key names the same owner as the claim saved above, so the job looks held
        // by a live member.
        ConnectTestSupport.redis.set(ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId), "other-member");
        // This member is the only other member with capacity, and it is blacklisted for the job.
        ServiceDao.INSTANCE.addClusterMemberToJobBlacklist("JobOrchestrator", jobId, ManagementFactory.getRuntimeMXBean().getName());

        // migrate must throw rather than return. The message is checked by prefix only, and is
        // also passed as the failure text so that a mismatch shows the actual message.
        ValidationException e = assertThrows(ValidationException.class, () -> new JobTransitionBO().migrate(jobId));
        assertTrue(e.getRootCustomMessage().startsWith("Cluster does not have allowable capacity"), e.getRootCustomMessage());
    }
}
