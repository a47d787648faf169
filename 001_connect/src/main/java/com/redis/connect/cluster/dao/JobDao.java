/*
 * Stores each job configuration as one JSON string, under the key that addJobConfigNamespace
 * builds from the job name. save overwrites the whole value. getAll returns null when the key is
 * absent or blank, and otherwise parses the JSON into JobDTO. delete unlinks the same key.
 */
package com.redis.connect.cluster.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.utils.ServiceUtils;

public class JobDao extends BaseDao {

    public static JobDao INSTANCE = new JobDao();

    public void save(String service, JobDTO job) throws JsonProcessingException {
        redisModulesCommands(service).set(ServiceUtils.INSTANCE.addJobConfigNamespace(job.getJobName()),
                objectMapper.writeValueAsString(job));
    }

    public JobDTO getAll(String service, String jobName) throws JsonProcessingException {
        String result = (String) redisModulesCommands(service).get((ServiceUtils.INSTANCE.addJobConfigNamespace(jobName)));
        if (result == null || result.isBlank()) {
            return null;
        }
        return objectMapper.readValue(result, JobDTO.class);
    }

    public void delete(String service, String jobName) {
        redisModulesCommands(service).unlink(ServiceUtils.INSTANCE.addJobConfigNamespace(jobName));
    }
}
