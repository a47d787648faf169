/*
 * Job claims are stored as Redis hashes, each under a full key the caller passes as jobId. Fields
 * such as jobOwner, jobStatus and jobType are read one at a time with HGET. The whole hash can
 * also be converted to JobClaimDTO with Jackson. The writes use HSET, which overwrites only the
 * fields given and leaves the rest of the hash as it was.
 */
package com.redis.connect.cluster.dao;

import com.redis.connect.dto.JobClaimDTO;

import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JobClaimDao extends BaseDao {

    public static final JobClaimDao INSTANCE = new JobClaimDao();

    public void delete(String service, String jobId) {
        redisModulesCommands(service).unlink(jobId);
    }

    public boolean exists(String service, String jobId) {
        long result = redisModulesCommands(service).exists(jobId);
        // EXISTS on a single key returns 0 or 1, so 1 means the claim hash is present.
        if (result == 1L) {
            return true;
        }
        return false;
    }

    public JobClaimDTO getAll(String service, String jobId) {
        Map<String, String> resultMap = redisModulesCommands(service).hgetall(jobId);
        // HGETALL on a missing key returns an empty map, which becomes null here.
        if (resultMap == null || resultMap.isEmpty()) {
            return null;
        }
        return objectMapper.convertValue(resultMap, JobClaimDTO.class);
    }

    public Set<JobClaimDTO> getAllJobClaimsByJobName(String service, String jobName) {
        // The key segment must start with j or t. The filters below then drop config, metric,
        // queue and blacklist keys that also match.
        ScanIterator<String> scan = ScanIterator.scan(redisModulesCommands(service),
                ScanArgs.Builder.limit(1000).match("{connect}:" + "[jt]*:" + jobName + "*"));
        Set<JobClaimDTO> jobClaims = new HashSet<>();
        String scannedKey;
        while (scan.hasNext()) {
            scannedKey = scan.next();
            if (!scannedKey.isBlank() && !scannedKey.contains("{connect}:job:config:") && !scannedKey.contains("{connect}:job:metric:")
                    && !scannedKey.contains(":queue") && !scannedKey.contains(":blacklist")) {
                // For jobName "orders", a key ending in "orders" or containing "orders:" is kept.
                // A key such as "...:orders2" matched the SCAN pattern but fails both tests, so it
                // is dropped.
                if (StringUtils.endsWith(scannedKey, jobName) || StringUtils.contains(scannedKey, jobName + ":")) {
                    // A claim deleted between SCAN and HGETALL yields null from getAll, and that
                    // null enters the set.
                    jobClaims.add(JobClaimDao.INSTANCE.getAll(service, scannedKey));
                }
            }
        }
        return jobClaims;
    }

    public String getJobOwner(String service, String jobId) {
        return (String) redisModulesCommands(service).hget(jobId, "jobOwner");
    }

    public String getJobStatus(String service, String jobId) {
        return (String) redisModulesCommands(service).hget(jobId, "jobStatus");
    }

    public String getJobType(String service, String jobId) {
        return (String) redisModulesCommands(service).hget(jobId, "jobType");
    }

    public void save(String service, JobClaimDTO jobClaim) {
        // Each DTO property becomes a hash field. Fields missing from the DTO keep their stored
        // values.
        redisModulesCommands(service).hset(jobClaim.getJobId(), objectMapper.convertValue(jobClaim, Map.class));
    }

    public void save(String service, String jobId, String jobStatus, String jobOwner) {
        // Only jobOwner and jobStatus are written. jobType and any other fields stay untouched.
        redisModulesCommands(service).hset(jobId, new HashMap<String, String>() {{
            put("jobOwner", jobOwner);
            put("jobStatus", jobStatus);
        }});
    }

    public void save(String service, String jobId, String jobType) {
        redisModulesCommands(service).hset(jobId, new HashMap<String, String>() {{
            put("jobType", jobType);
        }});
    }
}
