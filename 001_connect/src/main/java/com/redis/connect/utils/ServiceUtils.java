/*
 * Builds and parses the string ids for jobs, job partitions, tasks, task partitions, cluster
 * members and checkpoints. Builders join the parts with ":" under a "{connect}" prefix. Parsers
 * strip the known prefix with removeStart and cut at colon positions, so they expect ids made by
 * the matching builder and job names without colons. getPartitionId and getJobNameFromAnyNamespace
 * pick a parser from the job type and from whether the id contains "partition:".
 */
package com.redis.connect.utils;

import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobDTO;

import org.apache.commons.lang3.StringUtils;

public enum ServiceUtils {
    INSTANCE;

    private static final String COLON = ":";

    public String addClusterMemberNamespace(String memberId) {
        return "{connect}:cluster:member:config:" + memberId;
    }

    public String addJobConfigNamespace(String jobName) {
        return "{connect}:job:config:" + jobName;
    }

    public String addJobNamespace(String jobName) {
        return "{connect}:job:" + jobName;
    }

    public String addJobPartitionNamespace(String jobName, int partitionId) {
        return "{connect}:job:" + jobName + ":partition:" + partitionId;
    }

    public String addTaskNamespace(String jobName, String schemaAndTable) {
        return "{connect}:task:" + jobName + COLON + schemaAndTable;
    }

    public String addTaskPartitionNamespace(String jobName, String schemaAndTable, int partitionId) {
        // The partition id comes before the job name: job "j", table "t" and partition 2 give
        // "{connect}:task:partition:2:j:t".
        return "{connect}:task:partition:" + partitionId + COLON + jobName + COLON + schemaAndTable;
    }

    /**
     * The checkpoint queue drops the "{connect}:job:" prefix, while createChangeEventQueueName
     * keeps the id whole: "{connect}:job:j" gives "j:queue" here and "{connect}:job:j:queue"
     * there.
     */
    public String createChangeEventQueueCheckpointName(String jobId) {
        return removeJobNamespace(jobId) + ":queue";
    }

    public String createChangeEventQueueName(String jobId) {
        return jobId + ":queue";
    }

    public String createCheckpointSecondaryIndexName(String jobId) {
        return "idx:connect:" + removeJobNamespace(jobId);
    }

    public String createCheckpointName(String jobId) {
        return "connect:cp:" + removeJobNamespace(jobId);
    }

    public String createJobClaimerHeartbeatKey(String jobId) {
        // Only "{connect}:" is stripped, so "{connect}:job:j" becomes "{connect}:heartbeat:job:j".
        return "{connect}:heartbeat:" + StringUtils.removeStart(jobId, "{connect}:");
    }

    /**
     * DB2 and VERTICA map to the Debezium connector even when they are outside the Debezium source
     * set; a type found in neither set is returned unchanged.
     */
    public String getConnectorType(String databaseType) {
        if (ConnectorConstants.supportedSourcesDebeziumConnector.contains(databaseType)) {
            return ConnectorConstants.SUPPORTED_CONNECTORS.DEBEZIUM.name();
        } else if (ConnectorConstants.SUPPORTED_SOURCES_ALL.DB2.name().equals(databaseType)
                || ConnectorConstants.SUPPORTED_SOURCES_ALL.VERTICA.name().equals(databaseType)) {
            return ConnectorConstants.SUPPORTED_CONNECTORS.DEBEZIUM.name();
        }
        if (ConnectorConstants.supportedSourcesRedisConnector.contains(databaseType)) {
            return ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name();
        }
        return databaseType;
    }

    /**
     * Takes 45 percent of the input, truncated toward zero: 10000.0 gives 4500 and 3.0 gives 1.
     */
    public long getHeartbeatInterval(double input) {
        return Double.valueOf(input * 0.45).longValue();
    }

    /**
     * LOAD ids are tasks and are parsed as task partitions when they contain "partition:". Any
     * type other than LOAD or PARTITIONED_STREAM is treated as a plain job id.
     */
    public String getJobNameFromAnyNamespace(String jobId, String jobType) {
        if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            if (isJobPartitioned(jobId)) {
                return INSTANCE.getJobNameFromTaskPartitionNamespace(jobId);
            } else {
                return INSTANCE.getJobNameFromTaskNamespace(jobId);
            }
        } else if (ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
            return INSTANCE.getJobNameFromJobPartitionNamespace(jobId);
        } else {
            return removeJobNamespace(jobId);
        }
    }

    public String getJobNameFromJobPartitionNamespace(String jobId) {
        String jobIdWithoutNamespace = removeJobNamespace(jobId);
        // For "{connect}:job:j:partition:3" the remainder "j:partition:3" is cut at its first
        // colon to give "j"; if there is no colon, indexOf returns -1 and substring throws.
        return jobIdWithoutNamespace.substring(0, jobIdWithoutNamespace.indexOf(COLON));
    }

    public String getJobNameFromTaskNamespace(String taskId) {
        String jobNameAndTable = StringUtils.removeStart(taskId, "{connect}:task:");
        return jobNameAndTable.substring(0, jobNameAndTable.indexOf(COLON));
    }

    public String getJobNameFromTaskPartitionNamespace(String taskPartitionId) {
        String partitionIdAndJobNameAndTable = StringUtils.removeStart(taskPartitionId,
                "{connect}:task:partition:");
        String jobNameAndTable = partitionIdAndJobNameAndTable
                .substring(partitionIdAndJobNameAndTable.indexOf(COLON) + 1);
        return jobNameAndTable.substring(0, jobNameAndTable.indexOf(COLON));
    }

    public int getJobPartitionId(String jobId) {
        // Parses the text after the last colon, so "{connect}:job:j:partition:3" gives 3;
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(jobId.substring(jobId.lastIndexOf(COLON) + 1));
    }

    /**
     * This method is used to calculate the partitionId.<br/>
     *
     * @param jobId It can be:<br/>
     *              - job<br/>
     *              - job partition<br/>
     *              - task<br/>
     *              - task partition
     * @param jobType - Use type to differentiate between a partitioned stream job and a task partition
     * @return An integer representing the partitionId, 1 if the id is not partitioned
     */
    public int getPartitionId(String jobId, String jobType) {
        if (!isJobPartitioned(jobId)) {
            return 1;
        }

        if (ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
            return INSTANCE.getJobPartitionId(jobId);
        }

        return INSTANCE.getTaskPartitionId(jobId);
    }

    /**
     * Jobs other than LOAD use the job-level count. For LOAD, the table name taken from the task
     * id keys the source tables map, which must contain that table.
     */
    public int getPartitions(JobDTO job, String jobId, String jobType) {
        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            return job.getPartitions();
        }
        // This is a task, so the partitions are set at the table level
        String schemaAndTableName = INSTANCE.getTableNameFromTaskId(jobId);
        return job.getSource().getTables().get(schemaAndTableName).getInitialLoad().getPartitions();
    }

    public int getTaskPartitionId(String taskPartitionId) {
        String partitionIdAndJobNameAndTable = StringUtils.removeStart(taskPartitionId,
                "{connect}:task:partition:");
        return Integer
                .parseInt(partitionIdAndJobNameAndTable.substring(0, partitionIdAndJobNameAndTable.indexOf(COLON)));
    }

    public String getTableNameFromTaskId(String taskPartitionId) {
        // Returns the text after the last colon, so the task id "{connect}:task:j:t" gives "t".
        return taskPartitionId.substring(taskPartitionId.lastIndexOf(COLON) + 1);
    }

    public boolean isJobPartitioned(String jobId) {
        // Any id containing "partition:" counts, so both job-partition and task-partition forms
        // match.
        return jobId.contains("partition:");
    }

    public boolean isTask(String jobId) {
        return jobId.contains("{connect}:task:");
    }

    public String removeClusterMemberNamespace(String memberId) {
        return StringUtils.removeStart(memberId, "{connect}:cluster:member:config:");
    }

    public String removeJobNamespace(String jobId) {
        return StringUtils.removeStart(jobId, "{connect}:job:");
    }
}
