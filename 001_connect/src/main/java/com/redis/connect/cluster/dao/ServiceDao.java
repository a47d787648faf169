/*
 * Wraps the Redis commands that cluster members use to coordinate, each method getting the
 * connection for the given service from redisModulesCommands and sending one command to a fixed
 * namespace key. Leadership rests on one heartbeat key created with SET NX PX and kept alive with
 * SET PX. Job state lives in plain sets: staged, stopped, claimed per member and blacklisted
 * members per job. Claims travel through a stream read by a consumer group: XADD publishes,
 * XREADGROUP takes new entries, XPENDING and XRANGE find unfinished ones, XCLAIM moves them and
 * XACK ends them. Transition events go to one of two capped streams, which every member reads with
 * plain XREAD.
 */
package com.redis.connect.cluster.dao;

import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.constants.DomainConstants;
import com.redis.connect.constants.NamespaceConstants;
import com.redis.connect.utils.ServiceUtils;

import io.lettuce.core.Consumer;
import io.lettuce.core.Limit;
import io.lettuce.core.Range;
import io.lettuce.core.SetArgs;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.XAddArgs;
import io.lettuce.core.XReadArgs;
import io.lettuce.core.models.stream.PendingMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cluster coordination: the leader lease, the staged / stopped job sets, the jobs each member has
 * claimed, job blacklists, the claim assignment stream and the claim transition logs. Methods that
 * callers run inside MULTI read no reply, since Redis answers only with EXEC.
 */
public class ServiceDao extends BaseDao {

    /**
     * The class holds only static constants, so this one instance serves every caller.
     */
    public static final ServiceDao INSTANCE = new ServiceDao();

    /**
     * XPENDING and XACK use this group name; XREADGROUP and XCLAIM take their group from the
     * Consumer the caller passes.
     */
    private static final String JOB_CLAIM_ASSIGNMENTS_CONSUMER_GROUP = NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS
            + NamespaceConstants.NAMESPACE_STREAMS_CONSUMER_GROUP;

    /**
     * The transition logs keep about their last 1000 events.
     */
    private static final long CLAIM_TRANSITIONS_MAX_LENGTH = 1000;

    /**
     * Warns about each module command of the checkpoint, metrics and JSON paths that the job
     * management database does not offer. It writes nothing and stops nothing.
     */
    public void enterpriseCheck(String service) {
        // COMMAND INFO answers in the order the names are asked, so index i pairs each reply entry
        // with its command name.
        String[] moduleCommands = {"FT.SEARCH", "TS.ADD", "JSON.SET"};
        List<Object> commandInfo = redisModulesCommands(service).commandInfo(moduleCommands);
        for (int i = 0; i < moduleCommands.length; i++) {
            // A null reply, a reply shorter than the list and a nil entry are all treated as
            // missing; a reply of two entries, for example, warns about JSON.SET at index 2.
            if (commandInfo == null || i >= commandInfo.size() || commandInfo.get(i) == null) {
                LOGGER_JOB_MANAGER.warn("Job management database does not support the {} command", moduleCommands[i]);
            }
        }
    }

    /**
     * Returns "OK" when this call took the leader lease, else null.
     */
    public String createClusterLeaderHeartbeatLeaseOnlyIfNotNull(String service, String value, long leaseMs) {
        // NX writes only when no leader key exists and PX sets its expiry in milliseconds, so a
        // leader that stops renewing loses the key after leaseMs; Lettuce returns null when NX
        // blocks the write.
        return redisModulesCommands(service).set(NamespaceConstants.NAMESPACE_HEARTBEAT_LEADER, value, SetArgs.Builder.nx().px(leaseMs));
    }

    public void renewHeartbeatLease(String service, String key, long leaseMs, String value) {
        // Without NX this overwrites the value and restarts the expiry at leaseMs, whoever held
        // the key before.
        redisModulesCommands(service).set(key, value, SetArgs.Builder.px(leaseMs));
    }

    public String getClusterLeader(String service) {
        // Null when no member holds the lease, because the key expired or was never set.
        return (String) redisModulesCommands(service).get(NamespaceConstants.NAMESPACE_HEARTBEAT_LEADER);
    }

    public String getJobClaimHeartbeat(String service, String jobId) {
        // Null once the claimer's lease key has expired or been removed.
        return (String) redisModulesCommands(service).get(ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId));
    }

    public void deleteJobClaimHeartbeatLease(String service, String jobId) {
        // UNLINK drops the key and frees its memory in the background; removing a key that is
        // absent does nothing.
        redisModulesCommands(service).unlink(ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId));
    }

    public boolean isJobStaged(String service, String jobId) {
        return isMember(service, NamespaceConstants.NAMESPACE_JOBS_STAGED, jobId);
    }

    public boolean isJobStopped(String service, String jobId) {
        return isMember(service, NamespaceConstants.NAMESPACE_JOBS_STOPPED, jobId);
    }

    public void addJobToStagedJobsSet(String service, String jobId) {
        // SADD ignores a job that is already staged.
        redisModulesCommands(service).sadd(NamespaceConstants.NAMESPACE_JOBS_STAGED, jobId);
    }

    public void removeJobFromStagedJobsSet(String service, String jobId) {
        redisModulesCommands(service).srem(NamespaceConstants.NAMESPACE_JOBS_STAGED, jobId);
    }

    public void addJobToStoppedJobsSet(String service, String jobId) {
        redisModulesCommands(service).sadd(NamespaceConstants.NAMESPACE_JOBS_STOPPED, jobId);
    }

    public void removeJobFromStoppedJobsSet(String service, String jobId) {
        redisModulesCommands(service).srem(NamespaceConstants.NAMESPACE_JOBS_STOPPED, jobId);
    }

    public Set<String> getStagedJobs(String service) {
        // SMEMBERS gives the whole set in no set order, and an empty set when the key does not
        // exist.
        return redisModulesCommands(service).smembers(NamespaceConstants.NAMESPACE_JOBS_STAGED);
    }

    public Set<String> getStoppedJobs(String service) {
        return redisModulesCommands(service).smembers(NamespaceConstants.NAMESPACE_JOBS_STOPPED);
    }

    /**
     * Ownership is the member's claimed set, not the claim hash.
     */
    public boolean isClusterMemberJobOwner(String service, String instanceId, String jobId) {
        // The member's set key is the claimed prefix with the instance id appended directly.
        return isMember(service, NamespaceConstants.NAMESPACE_JOBS_CLAIMED + instanceId, jobId);
    }

    public void addJobClaimToClusterMemberSet(String service, String instanceId, String jobId) {
        redisModulesCommands(service).sadd(NamespaceConstants.NAMESPACE_JOBS_CLAIMED + instanceId, jobId);
    }

    public void removeJobClaimFromClusterMemberSet(String service, String instanceId, String jobId) {
        redisModulesCommands(service).srem(NamespaceConstants.NAMESPACE_JOBS_CLAIMED + instanceId, jobId);
    }

    public Set<String> getJobsClaimedByClusterMemberSet(String service, String instanceId) {
        return redisModulesCommands(service).smembers(NamespaceConstants.NAMESPACE_JOBS_CLAIMED + instanceId);
    }

    public boolean isClusterMemberBlackListed(String service, String jobId, String instanceId) {
        // The blacklist key is the job id followed by the blacklist suffix, and its members are
        // instance ids.
        return isMember(service, jobId + NamespaceConstants.NAMESPACE_BLACKLIST, instanceId);
    }

    public void addClusterMemberToJobBlacklist(String service, String jobId, String instanceId) {
        redisModulesCommands(service).sadd(jobId + NamespaceConstants.NAMESPACE_BLACKLIST, instanceId);
    }

    public long removeClusterMemberFromJobBlacklist(String service, String jobId, String instanceId) {
        // A null reply maps to 0, like a member that was not listed; 1 means the instance was
        // removed.
        Long removed = redisModulesCommands(service).srem(jobId + NamespaceConstants.NAMESPACE_BLACKLIST, instanceId);
        return removed == null ? 0 : removed;
    }

    /**
     * The assignment stream is not trimmed, so pending entries stay readable.
     */
    public void publishJobClaimToAssignmentStream(String service, String jobId, String jobType) {
        // Only the job id and type go in the body; the entry id is generated by XADD.
        Map<String, String> body = new HashMap<>();
        body.put(DomainConstants.JOB_CLAIM_EVENT_JOB_ID, jobId);
        body.put(DomainConstants.JOB_CLAIM_EVENT_JOB_TYPE, jobType);
        redisModulesCommands(service).xadd(NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS, body);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<StreamMessage> claimJobClaimRequestsFromAssignmentStream(String service, Consumer<String> consumer, long allowable, int alreadyHave, String stream) {
        // COUNT is the spare capacity: allowable 5 with alreadyHave 3 reads at most 2 entries.
        // lastConsumed (">") delivers only entries never delivered to the group, and each stays in
        // this consumer's pending list until XACK.
        return redisModulesCommands(service).xreadgroup(consumer, XReadArgs.Builder.count(allowable - alreadyHave),
                XReadArgs.StreamOffset.lastConsumed(stream));
    }

    @SuppressWarnings("unchecked")
    public List<PendingMessage> recoverPendingJobClaimsFromAssignmentStream(String service, long count) {
        // The range "-" to "+" covers every pending id, and Limit.from(count) returns at most
        // count of them, oldest first.
        return redisModulesCommands(service).xpending(NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS, JOB_CLAIM_ASSIGNMENTS_CONSUMER_GROUP,
                Range.create("-", "+"), Limit.from(count));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<StreamMessage> getJobClaimRequestsFromAssignmentStream(String service, String startId, String endId) {
        // Both bounds are inclusive, so the same id as start and end fetches just that entry.
        return redisModulesCommands(service).xrange(NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS, Range.create(startId, endId));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<StreamMessage> claimJobClaimRequestFromAssignmentStream(String service, Consumer<String> consumer, String messageId) {
        // A minimum idle time of 0 lets the claim take the entry however recently it was
        // delivered, moving it to this consumer and raising its delivery count; an id that is not
        // pending yields an empty list.
        return redisModulesCommands(service).xclaim(NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS, consumer, 0, messageId);
    }

    public void removeJobClaimFromJobAssignmentStreamConsumerGroup(String service, String streamMessageId) {
        // XACK only clears the entry from the group's pending list; the entry itself stays in the
        // stream.
        redisModulesCommands(service).xack(NamespaceConstants.NAMESPACE_JOB_CLAIM_ASSIGNMENTS, JOB_CLAIM_ASSIGNMENTS_CONSUMER_GROUP, streamMessageId);
    }

    /**
     * LOAD jobs log to the task transitions stream, every other job type to the job transitions
     * stream.
     */
    public void publishJobClaimTransitionEvent(String service, String instanceName, String jobId, String jobType, String transitionEvent, boolean isActionable) {
        Map<String, String> body = new HashMap<>();
        body.put(DomainConstants.JOB_CLAIM_EVENT_CLUSTER_MEMBER_INSTANCE, instanceName);
        body.put(DomainConstants.JOB_CLAIM_EVENT_JOB_ID, jobId);
        body.put(DomainConstants.JOB_CLAIM_EVENT_JOB_TYPE, jobType);
        body.put(DomainConstants.JOB_CLAIM_TRANSITION_EVENT, transitionEvent);
        body.put(DomainConstants.JOB_CLAIM_EVENT_IS_ACTIONABLE, String.valueOf(isActionable));
        // Calling equals on the constant means a null jobType picks the job transitions stream
        // instead of throwing.
        String stream = ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType) ? NamespaceConstants.NAMESPACE_TASK_CLAIM_TRANSITIONS
                : NamespaceConstants.NAMESPACE_JOB_CLAIM_TRANSITIONS;
        // The "~" form lets Redis trim in whole internal nodes, so a stream can briefly hold
        // somewhat more than 1000 entries; trimming happens on each append.
        redisModulesCommands(service).xadd(stream, XAddArgs.Builder.maxlen(CLAIM_TRANSITIONS_MAX_LENGTH).approximateTrimming(), body);
    }

    /**
     * A stream that does not exist makes XINFO STREAM fail, which the caller handles.
     */
    @SuppressWarnings("unchecked")
    public String getLastGeneratedIdByClaimTransitionsStream(String service, String stream) {
        // XINFO STREAM replies with one flat list of field names, each followed by its value.
        List<Object> info = redisModulesCommands(service).xinfoStream(stream);
        // The step of two walks the name/value pairs, and i + 1 < size keeps a trailing name
        // without a value from being read.
        for (int i = 0; i + 1 < info.size(); i += 2) {
            if ("last-generated-id".equals(info.get(i))) {
                return (String) info.get(i + 1);
            }
        }
        // When the field is absent, "0-0" comes back, an id lower than any entry, so reading after
        // it returns the whole stream.
        return "0-0";
    }

    /**
     * A plain XREAD, not a group read, so every member sees every event.
     */
    @SuppressWarnings("unchecked")
    public List<StreamMessage<String, String>> readJobClaimTransitionEvent(String service, String stream, String afterId) {
        // Returns only entries whose ids are greater than afterId, with no COUNT limit and no
        // blocking, and an empty list when nothing is newer.
        return redisModulesCommands(service).xread(XReadArgs.StreamOffset.from(stream, afterId));
    }

    public List<StreamMessage<String, String>> readAllJobClaimTransitionEvents(String service) {
        return readAll(service, NamespaceConstants.NAMESPACE_JOB_CLAIM_TRANSITIONS);
    }

    public List<StreamMessage<String, String>> readAllTaskClaimTransitionEvents(String service) {
        return readAll(service, NamespaceConstants.NAMESPACE_TASK_CLAIM_TRANSITIONS);
    }

    @SuppressWarnings("unchecked")
    private List<StreamMessage<String, String>> readAll(String service, String stream) {
        // The whole stream in id order, which the approximate trim keeps near 1000 entries.
        return redisModulesCommands(service).xrange(stream, Range.create("-", "+"));
    }

    private boolean isMember(String service, String key, String member) {
        // Boolean.TRUE.equals turns a null reply into false instead of failing on unboxing.
        return Boolean.TRUE.equals(redisModulesCommands(service).sismember(key, member));
    }
}
