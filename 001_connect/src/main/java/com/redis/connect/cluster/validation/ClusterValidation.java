/*
 * Checks whether the JobManager cluster members currently report enough free partition capacity
 * for a job. Both methods first delete the stored member configs, wait twice the job-claim attempt
 * interval, then sum the remaining capacity they read back. The second method also caps each
 * member's share. A shortfall, or any failure along the way, ends as an exception thrown to the
 * caller.
 */
package com.redis.connect.cluster.validation;

import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;

import java.util.Set;

public enum ClusterValidation {
    INSTANCE;

    public void validateClusterCapacity(String jobName, int partitions)
            throws RedisConnectException {
        try {
            // Member configs that are not stored again during the following wait are missing from
            // the read and count as zero capacity.
            ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobManager");
            // Blocks the calling thread. The long multiplier keeps the product from overflowing
            // int. An interrupted sleep is caught below and wrapped.
            Thread.sleep(JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() * 2L);
            long availableClusterCapacity = 0L;
            Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs("JobManager");
            if (!clusterMembers.isEmpty()) {
                for(JobManagerDTO jobManagerDTO : clusterMembers) {
                    // Members reporting zero or negative capacity are skipped, so they cannot
                    // lower the total.
                    if(jobManagerDTO.getJobClaimRemainingCapacity() > 0) {
                        availableClusterCapacity += jobManagerDTO.getJobClaimRemainingCapacity();
                    }
                }
            }
            // For example, members reporting 3, 0 and 2 give a total of 5, so a job with 6
            // partitions is rejected.
            if(partitions > availableClusterCapacity) {
                throw new ValidationException("Cluster currently only has the available capacity to start " + availableClusterCapacity + " job partitions, " +
                        "which is not enough for JobName: " + jobName + " configured with " + partitions + " job partitions");
            }
        } catch( Exception e) {
            // RedisConnectException instances are rethrown unchanged. Anything else, such as an
            // InterruptedException from the sleep, is wrapped with a generic message.
            if ( e instanceof RedisConnectException) {
                throw (RedisConnectException) e;
            }
            throw new ValidationException(e, "Could not validate cluster capacity");
        }
    }

    /**
     * Counts no more than maxPartitionsPerClusterMember from any one member, so a single large
     * member cannot cover the whole job.
     */
    public void validateClusterCapacityConstrainedByMaxPartitions(String jobName, int partitions, int maxPartitionsPerClusterMember)
            throws RedisConnectException {
        try {
            ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobManager");
            Thread.sleep(JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() * 2L);
            long allowableClusterCapacity = 0L;
            Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs("JobManager");
            if (!clusterMembers.isEmpty()) {
                for(JobManagerDTO jobManagerDTO : clusterMembers) {
                    long clusterMemberRemainingCapacity = jobManagerDTO.getJobClaimRemainingCapacity();
                    if(clusterMemberRemainingCapacity > 0) {
                        // With a cap of 4, members reporting 6, 3 and 0 contribute 4 + 3 = 7.
                        allowableClusterCapacity += clusterMemberRemainingCapacity > maxPartitionsPerClusterMember ? maxPartitionsPerClusterMember : clusterMemberRemainingCapacity;
                    }
                }
            }
            // The total is the sum of the capped values, so it can be lower than the raw free
            // capacity used in validateClusterCapacity.
            if(partitions > allowableClusterCapacity) {
                throw new ValidationException("Cluster currently only has the allowable capacity to start " + allowableClusterCapacity + " job partitions," +
                        " based on the configured maxPartitionsPerClusterMember: " + maxPartitionsPerClusterMember + ", " +
                        "which is not enough for JobName: " + jobName + " since it requires " + partitions + " job partitions");
            }
        } catch( Exception e) {
            if ( e instanceof RedisConnectException) {
                throw (RedisConnectException) e;
            }
            throw new ValidationException(e, "Could not validate cluster capacity");
        }
    }
}
