/*
 * Fixes the field names carried by job-claim events and change-event checkpoints, the
 * single-letter operation codes, and the two metric reporting types.
 */
package com.redis.connect.constants;

public final class DomainConstants {

    private DomainConstants() {
    }

    //jobClaim event specific constants
    public static final String JOB_CLAIM_TRANSITION_EVENT = "transitionEvent";

    public static final String JOB_CLAIM_EVENT_CLUSTER_MEMBER_INSTANCE = "instanceName";

    public static final String JOB_CLAIM_EVENT_JOB_ID = "jobId";

    public static final String JOB_CLAIM_EVENT_JOB_OWNER = "jobOwner";

    public static final String JOB_CLAIM_EVENT_JOB_STATUS = "jobStatus";

    public static final String JOB_CLAIM_EVENT_JOB_TYPE = "jobType";

    public static final String JOB_CLAIM_EVENT_IS_ACTIONABLE = "isActionable";

    /**
     * This value is upper-case like the enum names, unlike the camelCase field names around it.
     */
    public static final String JOB_CLAIM_UNASSIGNED_JOB_OWNER = "UNASSIGNED";

    //metric reporting types
    public enum METRIC_TYPE {
        REDIS,
        OTEL
    }

    //changeEventDTO checkpoint specific constants
    public static final String CHANGE_EVENT_DTO_CHECKPOINT_NAME = "connect:name";

    /**
     * The value begins with the delimiter and contains braces. If it is appended to a key with no
     * earlier "{", Redis Cluster hashes only "manual-skip", so all such keys land in one slot.
     */
    public static final String CHANGE_EVENT_DTO_CHECKPOINT_SKIP_NAME = ":{manual-skip}";

    public static final String CHANGE_EVENT_DTO_CHECKPOINT_TIMESTAMP = "connect:timestamp";

    //changeEventDTO operation type specific constants
    public static final String CHANGE_EVENT_DTO_OPERATION_CREATE = "C";

    public static final String CHANGE_EVENT_DTO_OPERATION_DELETE = "D";

    public static final String CHANGE_EVENT_DTO_OPERATION_UPDATE = "U";

    //change event queue specific constants
    public static final String CHANGE_EVENT_QUEUE_PAYLOAD = "PAYLOAD";
}
