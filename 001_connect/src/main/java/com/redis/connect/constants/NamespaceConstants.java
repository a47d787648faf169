/*
 * Supplies the prefixes and suffix fragments that form Redis key names. Prefixes end in ":", so
 * appending an id, for example "{connect}:job:" + "job1", gives "{connect}:job:job1". In Redis
 * Cluster only the text inside "{connect}" is hashed, so every braced name shares one slot. Names
 * without braces, such as NAMESPACE_CHECKPOINT or NAMESPACE_DATABASE_HISTORY, hash by their full
 * key.
 */
package com.redis.connect.constants;

public final class NamespaceConstants {

    private NamespaceConstants() {
    }

    public static final String NAMESPACE_REDIS_CONNECT = "{connect}:";

    public static final String NAMESPACE_DELIMITER = ":";

    /**
     * This fragment starts with the delimiter instead of ending with it, so it goes after a name
     * rather than before an id.
     */
    public static final String NAMESPACE_BLACKLIST = ":blacklist";

    public static final String NAMESPACE_CHANGE_EVENT_QUEUE = ":queue";

    public static final String NAMESPACE_CHECKPOINT = "connect:cp:";

    public static final String NAMESPACE_CHECKPOINT_SECONDARY_INDEX = "idx:connect:";

    public static final String NAMESPACE_CONFIG = "config:";

    public static final String NAMESPACE_CLUSTER = "{connect}:cluster:";

    /**
     * This extends NAMESPACE_CLUSTER, and NAMESPACE_JOBS_CLAIMED extends it in turn, so a prefix
     * scan on either also returns claimed-job keys.
     */
    public static final String NAMESPACE_CLUSTER_MEMBER = "{connect}:cluster:member:";

    public static final String NAMESPACE_DATABASE_HISTORY = "connect:db:history:";

    public static final String NAMESPACE_HEARTBEAT_LEADER = "{connect}:cluster:leader:heartbeat";

    public static final String NAMESPACE_JOB = "{connect}:job:";

    public static final String NAMESPACE_JOB_CLAIM_HEARTBEAT = "{connect}:heartbeat:";

    public static final String NAMESPACE_JOBS = "jobs:";

    public static final String NAMESPACE_JOBS_CLAIMED = "{connect}:cluster:member:jobs:claimed:";

    public static final String NAMESPACE_JOBS_STAGED = "{connect}:cluster:jobs:staged";

    public static final String NAMESPACE_JOBS_STOPPED = "{connect}:cluster:jobs:stopped";

    /**
     * This begins with NAMESPACE_JOB's text, so a prefix match on NAMESPACE_JOB also covers metric
     * keys.
     */
    public static final String NAMESPACE_METRICS = "{connect}:job:metric:";

    public static final String NAMESPACE_PARTITION = "partition:";

    public static final String NAMESPACE_STREAM = "{connect}:cluster:stream:";

    public static final String NAMESPACE_STREAMS_CONSUMER_GROUP = "ConsumerGroup";

    public static final String NAMESPACE_TASK = "{connect}:task:";

    /**
     * This and the two claim-stream names below start with NAMESPACE_STREAM and end without a
     * delimiter, so each is already a full key.
     */
    public static final String NAMESPACE_JOB_CLAIM_TRANSITIONS = "{connect}:cluster:stream:jobClaimTransitions";

    public static final String NAMESPACE_JOB_CLAIM_ASSIGNMENTS = "{connect}:cluster:stream:jobClaimAssignments";

    public static final String NAMESPACE_TASK_CLAIM_TRANSITIONS = "{connect}:cluster:stream:taskClaimTransitions";

}
