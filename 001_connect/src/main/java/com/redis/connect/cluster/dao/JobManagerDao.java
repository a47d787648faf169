/*
 * Keeps each cluster member's record as JSON under its member-namespaced key. Every save uses
 * SETEX with jobClaimAttemptInterval as the TTL in seconds, so a member's record expires unless it
 * is saved again within that interval. The increment and decrement methods change the count on the
 * caller's DTO and then save it, so the new count comes from that copy and not from Redis. Each
 * such save also renews the TTL.
 */
package com.redis.connect.cluster.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.utils.ServiceUtils;

public class JobManagerDao extends BaseDao {

    public static JobManagerDao INSTANCE = new JobManagerDao();

    public void incrementJobClaimRemainingCapacity(String service, String instanceId, JobManagerDTO jobManager)
            throws JsonProcessingException {
        jobManager.setJobClaimRemainingCapacity(jobManager.getJobClaimRemainingCapacity() + 1);
        save(service, instanceId, jobManager);
    }

    public JobManagerDTO getAll(String service, String instanceId) throws JsonProcessingException {
        String result = (String) redisModulesCommands(service)
                .get(ServiceUtils.INSTANCE.addClusterMemberNamespace(instanceId));
        if (result == null || result.isBlank()) {
            return null;
        }
        return objectMapper.readValue(result, JobManagerDTO.class);
    }

    public void decrementJobClaimRemainingCapacity(String service, String instanceId, JobManagerDTO jobManager) throws JsonProcessingException {
        jobManager.setJobClaimRemainingCapacity(jobManager.getJobClaimRemainingCapacity() - 1);
        save(service, instanceId, jobManager);
    }

    public boolean exists(String service, String instanceId) {
        Long result = redisModulesCommands(service).exists(ServiceUtils.INSTANCE.addClusterMemberNamespace(instanceId));
        // EXISTS on one key returns 0 or 1. The result is unboxed from Long for the comparison.
        if (result == 1L) {
            return true;
        }
        return false;
    }

    public void save(String service, String instanceId, JobManagerDTO jobManager) throws JsonProcessingException {
        // Redis rejects SETEX with a TTL of zero or below, so jobClaimAttemptInterval must be
        // positive.
        redisModulesCommands(service).setex(ServiceUtils.INSTANCE.addClusterMemberNamespace(instanceId),
                jobManager.getJobClaimAttemptInterval(), objectMapper.writeValueAsString(jobManager));
    }
}
