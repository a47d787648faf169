/*
 * Runs one pass of this cluster member's job-claim cycle each time it is executed. It first stores
 * the member's job manager properties. If the claim service is enabled, it handles new events from
 * the job and task claim transition streams, then claims job assignment requests from a stream
 * consumer group. Claiming works in stages: recover stale pending requests, read new ones up to
 * the allowed capacity, and filter them against the staged set, the blacklist and the per-member
 * partition limit. Each claimed job gets a started producer and pipeline, and its claim is
 * recorded in one transaction. Offsets for the two transition streams live in the object and carry
 * over between runs.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.JobManagerDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.exception.StopJobUnhandledException;
import com.redis.connect.pipeline.JobPipeline;
import com.redis.connect.pipeline.producer.JobProducerFactoryProvider;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.ServiceUtils;

import io.lettuce.core.Consumer;
import io.lettuce.core.RedisException;
import io.lettuce.core.StreamMessage;
import io.lettuce.core.models.stream.PendingMessage;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stream offsets are instance fields, so events pick up where the last pass stopped only when
 * the same JobClaimer object is run again.
 */
public class JobClaimer implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    public static final String WHOAMI = "JobClaimer";
    /**
     * The JVM's runtime name identifies this member everywhere. It is the consumer name in the
     * assignment group, the claim owner, the heartbeat value and the suffix of the claimed-set
     * key.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    private final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

    /**
     * The same group and consumer name are used on every run. Requests this member read but never
     * acknowledged therefore show up in recovery with this instanceId as their consumer.
     */
    private final Consumer consumer;
    /**
     * Null means not yet initialised. The first read sets each offset to the stream's last
     * generated ID, so events published before this member started are not replayed.
     */
    private String lastJobClaimTransitionStreamOffset = null;
    private String lastTaskClaimTransitionStreamOffset = null;

    public JobClaimer() {
        // The consumer name is fixed for the life of the object because instanceId is final.
        this.consumer = Consumer.from("{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup", instanceId);
    }

    @Override
    public void run() {
        try {
            // save the jobManager properties
            JobManagerDao.INSTANCE.save("JobManager", instanceId, jobManager.getJobManagerDTO());

            // When the service is disabled, a pass only saves the properties; no transition events
            // are read and nothing is claimed.
            if (jobManager.getJobManagerDTO().isJobClaimServiceEnabled()) {
                // processing pending Claim Transition Events first since this knowledge is
                // crucial to the decision process
                processPendingClaimTransitionEvents();

                // Transition events run first, so stops, relinquishes and blacklist removals are
                // applied before new claims. If a job fails to initialise, claimJob throws
                // StopJobHandledException, which ends the loop for this pass; requests not yet
                // processed stay pending for this consumer.
                claimJob();
            }
        } catch (StopJobHandledException e) {
            // do nothing this has already been handled
        } catch (Exception e) {
            // Any other failure may happen between a beginTransaction and endTransaction under
            // WHOAMI, so the transaction is discarded before the next pass begins one.
            ServiceDao.INSTANCE.discardTransaction(WHOAMI);
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " failed during its Job Claimer service process");
        }

    }

    /**
     * 
     * Responsible for claiming ownership of available jobs for processing.
     */
    @SuppressWarnings({ "rawtypes" })
    private void claimJob() throws Exception {
        // Capacity is read back from the store rather than from the local DTO, so it reflects
        // decrements and increments made by earlier claims and relinquishes.
        JobManagerDTO jobManagerDTO = JobManagerDao.INSTANCE.getAll(WHOAMI, instanceId);

        if (jobManagerDTO == null) {
            return;
        }

        // determine if this cluster member has available capacity to take on another
        // job. capacity
        // is determined and enforced using the remaining capacity
        if (jobManagerDTO.getJobClaimRemainingCapacity() <= 0) {
            // A member with no remaining capacity neither recovers pending requests nor reads new
            // ones.
            return;
        }

        // used for ensuring cluster members do not over-excessively consume jobs, thus
        // maintaining availability
        // so that there's an equal opportunity for each cluster member to take on
        // additional work during
        // future distributions of jobs or during a rebalancing event
        long allowableJobClaimCapacity = jobManagerDTO.getJobClaimRemainingCapacity() < jobManagerDTO
                .getJobClaimBatchSizePerAttempt() ? jobManagerDTO.getJobClaimRemainingCapacity()
                        : jobManagerDTO.getJobClaimBatchSizePerAttempt();

        // this will ensure failed claims are reattempted
        List<StreamMessage> pendingJobAssignmentRequests = recoverPendingJobAssignmentRequests(
                allowableJobClaimCapacity);

        // allowableJobClaimCapacity is the smaller of remaining capacity and batch size. For
        // example, remaining 3 with batch 5 gives 3, and remaining 10 with batch 5 gives 5.
        // Recovered requests are counted against it first.
        List<StreamMessage> jobAssignmentRequests = new ArrayList<>();

        // Recovery returns null when the group has no pending entries, and an empty list when
        // every entry was skipped.
        if (pendingJobAssignmentRequests != null) {
            jobAssignmentRequests.addAll(pendingJobAssignmentRequests);
        }

        // check if there's more work to be done
        if (allowableJobClaimCapacity > jobAssignmentRequests.size()) {
            // New requests are read only when recovery left room. For example, allowable 5 with 2
            // recovered passes both 5 and 2 to the DAO.
            List<StreamMessage> newJobAssignmentRequests = ServiceDao.INSTANCE.claimJobClaimRequestsFromAssignmentStream(
                    WHOAMI,
                    consumer,
                    allowableJobClaimCapacity,
                    jobAssignmentRequests.size(),
                    "{connect}:cluster:stream:jobClaimAssignments");

            if (newJobAssignmentRequests != null && !newJobAssignmentRequests.isEmpty()) {
                jobAssignmentRequests.addAll(newJobAssignmentRequests);
            }
        }

        // Nothing to claim, so the staged set is not read.
        if (jobAssignmentRequests.isEmpty()) {
            return;
        }

        // jobs currently staged within the cluster
        Set<String> stagedJobs = ServiceDao.INSTANCE.getStagedJobs(WHOAMI);

        // With no staged jobs, every read request is for a job that is no longer staged, so each
        // is removed from the consumer group like a single such request below.
        if (stagedJobs == null || stagedJobs.isEmpty()) {
            LOGGER.warn("Instance: {} did not find staged jobs within {} during its {} service",
                    instanceId, "{connect}:cluster:stream:jobClaimAssignments", WHOAMI);
            // Each request is acknowledged and removed here, so none of them remain pending for
            // the next pass.
            for (StreamMessage jobAssignmentRequest : jobAssignmentRequests) {
                ServiceDao.INSTANCE.removeJobClaimFromJobAssignmentStreamConsumerGroup(WHOAMI, jobAssignmentRequest.getId());
            }
            return;
        }

        // loop through job candidates and attempt to claim each
        for (StreamMessage jobAssignmentRequest : jobAssignmentRequests) {
            // The body is a raw map, so the fields are cast. These two fields decide the job name,
            // the partition limit and the producer type below.
            String jobId = (String) jobAssignmentRequest.getBody().get("jobId");
            String jobType = (String) jobAssignmentRequest.getBody().get("jobType");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Instance: {} will attempt to claim and initialize JobId: {}", instanceId, jobId);
            }

            // skip jobs that are no longer staged
            if (!stagedJobs.contains(jobId)) {
                LOGGER.warn(
                        "Instance: {} cannot claim JobId: {} because it is not a member of {}. Check {} to see if this job has been stopped",
                        instanceId, jobId, stagedJobs, "{connect}:cluster:jobs:stopped");
                // Removed from the consumer group, as it can no longer be claimed. A restaged job
                // gets a new request. Requests skipped with the continues below stay pending for
                // this consumer and come back through recoverPendingJobAssignmentRequests.
                ServiceDao.INSTANCE.removeJobClaimFromJobAssignmentStreamConsumerGroup(WHOAMI, jobAssignmentRequest.getId());
                continue;
            }

            // determine if this cluster member is still eligible to take on this job.
            boolean isBlacklisted = ServiceDao.INSTANCE.isClusterMemberBlackListed(WHOAMI, jobId, instanceId);

            // A blacklisted request is not acknowledged, so it stays pending on this consumer.
            // Recovery also skips blacklisted jobs, so the request waits until the member is
            // removed from the blacklist.
            if (isBlacklisted) {
                LOGGER.warn(
                        "Instance: {} cannot claim JobId: {} because it has been blacklisted. Check the {} to confirm. If this does not resolve after a few iterations, manual analysis is recommended.",
                        instanceId, jobId, jobId + ":blacklist");
                continue;
            }

            // All partitions of a job resolve to the same job name, so they share one stored
            // JobDTO.
            JobDTO job = JobDao.INSTANCE.getAll(WHOAMI,
                    ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType));

            // Requests over the limit are left pending and are retried through recovery on a later
            // pass.
            if (isMaxPartitionsPerClusterMemberReached(job, jobId, jobType)) {
                continue;
            }

            // attempt to initialize job
            initializeJob(jobId, jobType, job, jobAssignmentRequest.getId());

            // if we reached this stage then this cluster member has successfully claimed
            // ownership of the job. record the necessary metadata
            recordJobClaimTransition(jobId, jobType, jobAssignmentRequest.getId());
        }
    }

    /**
     * Returns true when this member's claimed set already holds at least the allowed number of IDs
     * that resolve to this job's name. For LOAD jobs, the limit comes from the initial-load
     * settings of the table named in the task ID; for other types it comes from the job. For
     * example, with a limit of 2 and claimed IDs for two partitions of the same job plus one other
     * job, the counter reaches 2 and the claim is refused.
     */
    @SuppressWarnings("rawtypes")
    private boolean isMaxPartitionsPerClusterMemberReached(JobDTO job, String jobId, String jobType) {
        int maxPartitionsPerClusterMember;
        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            maxPartitionsPerClusterMember = job.getMaxPartitionsPerClusterMember();
        } else {
            String tableName = ServiceUtils.INSTANCE.getTableNameFromTaskId(jobId);
            maxPartitionsPerClusterMember = job.getSource().getTables().get(tableName).getInitialLoad().getMaxPartitionsPerClusterMember();
        }

        // A limit of zero means no limit, and the claimed set is not read at all.
        if (maxPartitionsPerClusterMember != 0) {

            Set<String> jobIdSet = ServiceDao.INSTANCE.getJobsClaimedByClusterMemberSet(WHOAMI, instanceId);

            if (jobIdSet != null && !jobIdSet.isEmpty()) {
                int counter = 0;

                // Every claimed ID is resolved with the candidate's jobType, including IDs that
                // were claimed under another type.
                for (String claimedJobId : jobIdSet) {
                    if (job.getJobName()
                            .equals(ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(claimedJobId, jobType))) {
                        counter++;
                    }
                }

                // This counts claimed IDs that resolve to the same job name, so a job's partitions
                // held by this member add up toward the limit, which may already be passed after it
                // was lowered.
                if (counter >= maxPartitionsPerClusterMember) {
                    LOGGER.warn(
                            "Instance: {} cannot claim JobId: {} because it has reached its MaxPartitionsPerClusterMember: {}. "
                                    + "Check {} to confirm.",
                            instanceId,
                            jobId,
                            maxPartitionsPerClusterMember,
                            "{connect}:cluster:member:jobs:claimed:" + instanceId);
                    // Only the warning is logged; the caller leaves the request pending.
                    return true;
                }

            }

        }

        // Also reached when the claimed set is empty or missing, since nothing counts toward the
        // limit.
        return false;
    }

    /**
     * Builds and starts the job in a fixed order: create the producer for the connector type, init
     * it, copy its source into the job, start a pipeline from that job, attach the pipeline, hand
     * the producer to the job manager, then start the heartbeat. On any failure the pipeline is
     * stopped if it was created, the job is stopped and its request removed, and
     * StopJobHandledException is thrown.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
    private void initializeJob(String jobId, String jobType, JobDTO job, String streamMessageId) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} will attempt to start job execution for JobId: {}", instanceId, jobId);
        }

        JobPipeline jobPipeline = null;

        try {
            // Returning normally here means claimJob still calls recordJobClaimTransition, which
            // acknowledges the request. Capacity is not decremented again if this member already
            // owns the job.
            if (jobManager.isJobProducerStarted(jobId)) {
                // this scenario should never materialize. if this job is in this
                // cluster member's stream then it means that its processing was not
                // successfully completed. this case should log an alert and be handled
                // manually, JobClaim Entity and the StreamMessage objects need
                // analysis
                LOGGER.warn(
                        "Instance: {} bypassed starting JobId: {} replication pipeline since it was already started. If this does not resolve after a few iterations, manual analysis is recommended",
                        instanceId, jobId);
                return;
            }

            String databaseType = job.getSource().getDatabase().getDatabaseType();
            // Partition count is passed to the producer factory.
            int partitions = ServiceUtils.INSTANCE.getPartitions(job, jobId, jobType);

            // The factory is picked by the connector type mapped from the source's database type.
            BaseJobProducer jobProducer = (BaseJobProducer) JobProducerFactoryProvider.INSTANCE
                    .getJobProducerFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType))
                    .getInstance(jobId, jobType, databaseType, job.getSource(), partitions);

            // init runs before the pipeline is built because it may change the source the pipeline
            // receives.
            jobProducer.init();

            // overwrite the job's default source with the one provisioned by the JobProducer's
            // init() operation (which may have new job source properties to enable downstream
            // task use))
            job.setSource(jobProducer.getJobSourceDTO());

            // The pipeline is built from the job after its source has been replaced, and it is
            // started before the producer receives it.
            jobPipeline = new JobPipeline(job, jobId, jobType);
            jobPipeline.start();
            jobProducer.setJobPipeline(jobPipeline);

            // From here the job manager reports this producer as started, which the check above
            // relies on.
            jobManager.startJobProducer(jobProducer, jobId);

            // The heartbeat is published only after the producer is running. Recovery treats a
            // missing heartbeat as meaning the request may be claimed by another member.
            publishHeartbeat(jobId);

            LOGGER.info("Instance: {} has successfully claimed ownership of JobId: {}", instanceId, jobId);
        } catch (Exception e) {

            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " failed to initialize JobId: " + jobId);

            // The pipeline is still null when the failure happened before it was created, for
            // example inside init.
            if (jobPipeline != null) {
                if (e instanceof RedisException) {
                    // the error appears to be Redis related, so the pipeline is stopped
                    // differently than for other failures
                    jobPipeline.stop(true);
                } else {
                    jobPipeline.stop(false);
                }
            }

            // ATTEMPT to stop this job and remove its claim request from the job
            // assignment stream consumer group
            stopJobAndRemoveFromJobAssignmentQueue(jobId, jobType, streamMessageId);

            // The job is marked as already handled so run neither logs it again nor discards a
            // transaction. If the stop itself throws, that exception propagates instead and run's
            // general handler discards the transaction.
            throw new StopJobHandledException(jobId);
        }
    }

    /**
     * Within one transaction, this removes the job from the staged set, adds non-LOAD jobs to the
     * stopped set, and acknowledges the request. It then marks the claim STOPPED and UNASSIGNED
     * for non-LOAD jobs or deletes it for LOAD jobs, and publishes transition events.
     */
    private void stopJobAndRemoveFromJobAssignmentQueue(String jobId, String jobType, String streamMessageId)
            throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} will attempt to stop JobId: {}", instanceId, jobId);
        }

        String jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
        // Defaults for STREAM jobs; they only affect the PARTITIONED_STREAM branch below.
        int partitions = 1;
        int partitionId = 1;
        // Other types read the stored job again, under the JobManager caller name, to get the
        // partition count and this task's partition number.
        if (!ConnectorConstants.JOB_TYPE.STREAM.name().equals(jobType)) {
            // stream jobs will never have a partition Id
            partitions = ServiceUtils.INSTANCE.getPartitions(JobDao.INSTANCE.getAll("JobManager", jobName), jobId,
                    jobType);
            partitionId = ServiceUtils.INSTANCE.getPartitionId(jobId, jobType);
        }

        // Every write through publishJobClaimTransitionEvent below joins this transaction.
        ServiceDao.INSTANCE.beginTransaction(WHOAMI);

        // remove job from staged_jobs set
        ServiceDao.INSTANCE.removeJobFromStagedJobsSet(WHOAMI, jobId);

        // add job to stopped jobs
        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            // LOAD jobs are not put in the stopped set, so they are not staged again from it.
            ServiceDao.INSTANCE.addJobToStoppedJobsSet(WHOAMI, jobId);
        }

        // package job acking offset and remove it from the job assignments stream
        // consumer group
        ServiceDao.INSTANCE.removeJobClaimFromJobAssignmentStreamConsumerGroup(WHOAMI,
                streamMessageId);

        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            // record job claim as stopped
            JobClaimDao.INSTANCE.save(WHOAMI,
                    jobId,
                    ConnectorConstants.JOB_STATUS.STOPPED.name(),
                    "UNASSIGNED");
        } else {
            // delete job claim , as it's not longer needed
            JobClaimDao.INSTANCE.delete(WHOAMI,
                    jobId);
        }

        // A failed partition stops the whole partitioned job. Every partition from 1 to partitions
        // gets a STOPPED event. Only the failed one is non-actionable, because it was already
        // stopped here. For example, with 3 partitions and partitionId 2, partitions 1 and 3 get
        // actionable events under names built by addJobPartitionNamespace, and their owners stop
        // them.
        if (ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
            // Partition numbers are 1-based and the loop includes partitions itself.
            for (int i = 1; i < partitions + 1; i++) {
                if (i == partitionId) {
                    ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId,
                            jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), false);
                } else {
                    ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId,
                            ServiceUtils.INSTANCE.addJobPartitionNamespace(jobName, i), jobType,
                            ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), true);
                }
            }
        } else if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            // publish that the data load process has failed
            ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId,
                    jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.FAILED.name(), false);
        } else {
            // publish stop job claim transition event
            ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId,
                    jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), false);
        }

        // Until this point nothing queued above has been committed as a unit.
        ServiceDao.INSTANCE.endTransaction(WHOAMI);

        // The log wording differs because LOAD jobs are removed rather than added to the stopped
        // set.
        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            LOGGER.info("Instance: {} successfully stopped JobId: {} and added it to {}",
                    instanceId, jobId, "{connect}:cluster:jobs:stopped");
        } else {
            LOGGER.info("Instance: {} successfully removed JobId: {}",
                    instanceId, jobId);
        }
    }

    /**
     * Records a successful claim in one transaction. It saves the claim as CLAIMED by this member,
     * adds the job to this member's claimed set, acknowledges the request and publishes an
     * actionable CLAIMED event. When handled by processPendingClaimTransitionEvents, that event
     * makes each reader remove its own blacklist entry for the job. Recovery also calls this
     * method for jobs this member already runs.
     */
    @SuppressWarnings("rawtypes")
    private void recordJobClaimTransition(String jobId, String jobType, String streamMessageId) throws Exception {
        JobClaimDTO jobClaim = new JobClaimDTO(jobId, ConnectorConstants.JOB_STATUS.CLAIMED.name(), instanceId,
                jobType);

        // Ownership is read before the transaction starts, so it reflects state from before this
        // claim's own write to the claimed set.
        boolean isAlreadyClaimed = ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, instanceId, jobId);

        // Ownership, set membership, acknowledgement and event are queued together, so no partial
        // claim is committed.
        ServiceDao.INSTANCE.beginTransaction(WHOAMI);

        // communicate that this job has been claimed
        JobClaimDao.INSTANCE.save(WHOAMI, jobClaim);

        // add job to this cluster member's claimed set
        ServiceDao.INSTANCE.addJobClaimToClusterMemberSet(WHOAMI, instanceId, jobId);

        // remove item from the job assignments stream consumer group
        ServiceDao.INSTANCE.removeJobClaimFromJobAssignmentStreamConsumerGroup(WHOAMI, streamMessageId);

        // publish the claim transition, it can be consumed by the cluster leader for
        // accounting
        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId,
                jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.CLAIMED.name(), true);

        // decrement the remaining job claim capacity only if this member did not
        // already own the job
        if (!isAlreadyClaimed) {
            // Capacity is decremented once per job. A repeated record for a job already in the set
            // leaves it unchanged.
            JobManagerDao.INSTANCE.decrementJobClaimRemainingCapacity(WHOAMI, instanceId,
                    jobManager.getJobManagerDTO());

            // Reports the values held in the job manager's DTO.
            LOGGER.info("Instance: {} has {} remaining capacity to claim job(s) from its {} max allowable capacity",
                    instanceId, jobManager.getJobManagerDTO().getJobClaimRemainingCapacity(), jobManager
                            .getJobManagerDTO().getJobClaimMaxCapacity());
        }

        // Commits the claim bookkeeping; the success log below follows it.
        ServiceDao.INSTANCE.endTransaction(WHOAMI);

        LOGGER.info("JobId: {} claim request with ID: {} has been fully processed and all metadata has been updated",
                jobId, streamMessageId);
    }

    /**
     * Inspects up to allowableJobClaimCapacity pending entries of the assignment group. Only
     * entries for a recovery candidate with no heartbeat are claimed to this consumer and
     * returned. An entry whose heartbeat is this member's gets its bookkeeping finished in place
     * and is not returned. An entry whose heartbeat belongs to another member is left alone.
     */
    @SuppressWarnings("rawtypes")
    private List<StreamMessage> recoverPendingJobAssignmentRequests(long allowableJobClaimCapacity) throws Exception {
        // The count bounds how many pending entries are examined, so recovered requests never
        // exceed the allowed capacity.
        List<PendingMessage> pendingMessages = ServiceDao.INSTANCE.recoverPendingJobClaimsFromAssignmentStream(WHOAMI,
                allowableJobClaimCapacity);

        if (pendingMessages == null || pendingMessages.isEmpty()) {
            return null;
        }

        List<StreamMessage> recoveredPendingJobAssignmentRequests = new ArrayList<>();

        for (PendingMessage pendingMessage : pendingMessages) {
            // Reading with the same ID as start and end fetches exactly that one stream entry.
            List<StreamMessage> streamMessage = ServiceDao.INSTANCE.getJobClaimRequestsFromAssignmentStream(WHOAMI,
                    pendingMessage.getId(),
                    pendingMessage.getId());

            // Any other size means the entry is pending in the group but was not found in the
            // stream; it is only logged and stays pending.
            if (streamMessage != null && streamMessage.size() == 1) {
                // Found a matching pending job claim request within the stream consumer group.
                // If this cluster member owns the job heartbeat it cleans up and removes this
                // item from the stream consumer group PEL, if there is no heartbeat it claims
                // the request for itself
                LOGGER.warn(
                        "Instance: {} {} found a pending job claim request in Stream: {} Consumer Group PEL with ID: {} from Consumer: {}",
                        instanceId, WHOAMI,
                        "{connect}:cluster:stream:jobClaimAssignments", pendingMessage.getId(),
                        pendingMessage.getConsumer());

                String jobId = (String) streamMessage.get(0).getBody().get("jobId");
                // Blacklisted entries are skipped before any ownership check, so they remain
                // pending on whichever consumer holds them.
                boolean isBlacklisted = ServiceDao.INSTANCE.isClusterMemberBlackListed(WHOAMI, jobId, instanceId);

                if (isBlacklisted) {
                    LOGGER.warn(
                            "Instance: {} cannot claim JobId: {} because it has been blacklisted. Check the {} to confirm. If this does not resolve after a few iterations, manual analysis is recommended.",
                            instanceId, jobId, jobId + ":blacklist");
                    continue;
                }

                // the request is a recovery candidate if it is pending on this member, its
                // consumer is no longer a known cluster member, or its consumer has been
                // blacklisted from the job
                boolean isRecoveryCandidate = instanceId.equals(pendingMessage.getConsumer())
                        || (!JobManagerDao.INSTANCE.exists(WHOAMI, pendingMessage.getConsumer()))
                        || ServiceDao.INSTANCE.isClusterMemberBlackListed(WHOAMI, jobId,
                                pendingMessage.getConsumer());

                // An entry still pending on a live, non-blacklisted member is left for that
                // member.
                if (!isRecoveryCandidate) {
                    continue;
                }

                // determine if the job is past it's initial heartbeat
                Object heartbeat = ServiceDao.INSTANCE.getJobClaimHeartbeat(WHOAMI, jobId);

                // No heartbeat means no member is running the job. The entry is transferred to
                // this consumer and goes through the normal claim checks in claimJob.
                if (heartbeat == null) {
                    LOGGER.warn(
                            "Instance: {} could not find heartbeat for JobId: {}. It will attempt to claim the pending job claim request with ID: {} in Stream: {} Consumer Group PEL",
                            instanceId,
                            jobId,
                            pendingMessage.getId(),
                            "{connect}:cluster:stream:jobClaimAssignments");

                    List<StreamMessage> claimedMessage = ServiceDao.INSTANCE
                            .claimJobClaimRequestFromAssignmentStream(WHOAMI, consumer, pendingMessage.getId());

                    if (claimedMessage != null && !claimedMessage.isEmpty()) {
                        recoveredPendingJobAssignmentRequests.addAll(claimedMessage);
                    }

                    LOGGER.info(
                            "Instance: {} successfully claimed the pending job claim request with ID: {} in Stream: {} Consumer Group PEL",
                            instanceId,
                            pendingMessage.getId(),
                            "{connect}:cluster:stream:jobClaimAssignments");
                } else if (heartbeat.equals(instanceId)) {
                    // The job is running here but its request was never acknowledged. Recording
                    // the claim acknowledges it, and isAlreadyClaimed prevents a second capacity
                    // decrement.
                    LOGGER.warn(
                            "Instance: {} found heartbeat for JobId: {}. Since it owns this job, it will attempt to clean up the job ownership metadata and remove the pending job claim request with ID: {} from Stream: {} Consumer Group PEL",
                            instanceId, jobId,
                            pendingMessage.getId(), "{connect}:cluster:stream:jobClaimAssignments");

                    // The job type comes from the stored claim rather than from the message body.
                    recordJobClaimTransition(jobId, JobClaimDao.INSTANCE.getJobType(WHOAMI, jobId),
                            streamMessage.get(0).getId());

                    LOGGER.info(
                            "Instance: {} successfully cleaned up JobId: {} job ownership metadata and removed the pending job claim request with ID: {} from Stream: {} Consumer Group PEL",
                            instanceId,
                            jobId,
                            pendingMessage.getId(),
                            "{connect}:cluster:stream:jobClaimAssignments");

                } else {
                    // The owning member is expected to acknowledge its own entry, so this entry
                    // stays pending.
                    LOGGER.warn(
                            "Instance: {} found heartbeat for JobId: {}. Since it does not own this job it will do nothing. The instance "
                                    + "that owns this job should eventually clean up the job ownership metadata. If this does not resolve after a few iterations, manual analysis is recommended",
                            instanceId, jobId);
                }

            } else {
                LOGGER.warn(
                        "Instance: {} {} found a pending job claim request in Stream: {} Consumer Group PEL with ID: {} "
                                + "however cannot find it in the Stream. Manual analysis of the Stream and its Consumer Group PEL is recommended",
                        instanceId, WHOAMI,
                        "{connect}:cluster:stream:jobClaimAssignments", pendingMessage.getId());
            }
        }

        // May be empty rather than null when every pending entry was skipped or handled in place.
        return recoveredPendingJobAssignmentRequests;
    }

    /**
     * Called when a CLAIMED event is read. It removes only this member's own blacklist entry for
     * the job, and only if one exists.
     */
    public void removeJobFromBlacklist(String jobId) {
        boolean isBlacklisted = ServiceDao.INSTANCE.isClusterMemberBlackListed(WHOAMI, jobId, instanceId);

        if (!isBlacklisted) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Instance: {} was not blacklisted from JobId: {}", instanceId, jobId);
            }
            return;
        }

        // A return of 1 means one entry was removed; any other value is only logged.
        if (ServiceDao.INSTANCE.removeClusterMemberFromJobBlacklist(WHOAMI,
                jobId, instanceId) == 1) {
            LOGGER.info("Instance {} was removed from JobId: {} blacklist making it eligible to be claimed",
                    instanceId, jobId);
        } else {
            LOGGER.info(
                    "Instance {} could not be removed from JobId: {} blacklist. Check if it is blacklisted by a different Redis Connect instance (JVM)",
                    instanceId, jobId);
        }
    }

    /**
     * The heartbeat key per job holds this instanceId, which recovery compares against. The
     * renewal interval is derived from the lease TTL by ServiceUtils.
     */
    private void publishHeartbeat(String jobId) {
        jobManager.scheduleRecurringHeartbeatLeaseRenewal(
                ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId),
                instanceId,
                ServiceUtils.INSTANCE.getHeartbeatInterval(
                        jobManager.getJobManagerDTO().getJobClaimHeartbeatLeaseRenewalTTL()),
                jobManager.getJobManagerDTO().getJobClaimHeartbeatLeaseRenewalTTL());
    }

    /**
     * Reads new events from both transition streams and acts on those marked actionable. STOPPED,
     * MIGRATED and RESTARTED run asynchronously and are joined at the end. STAGED, CLAIMED and
     * RELINQUISHED run inline. The offset of each message's stream advances after it is handled,
     * including non-actionable and unrecognized messages, so no event is read twice by this
     * object.
     */
    public void processPendingClaimTransitionEvents() {
        List<StreamMessage<String, String>> streamMessages = getPendingClaimTransitionEvents();

        if (streamMessages == null || streamMessages.isEmpty()) {
            return;
        }

        // Only used for the summary logs, including the one in the failure handler.
        int actionableMessages = 0;

        try {
            List<CompletableFuture<Void>> asyncJobOperations = null;

            for (StreamMessage<String, String> streamMessage : streamMessages) {
                // A missing or non-"true" field parses to false, so the message only advances the
                // offset.
                boolean isActionable = Boolean
                        .parseBoolean(streamMessage.getBody().get("isActionable"));

                if (isActionable) {
                    actionableMessages++;
                    String transition = streamMessage.getBody()
                            .get("transitionEvent");
                    String jobId = streamMessage.getBody().get("jobId");

                    // STOP JOB
                    if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name().equals(transition)) {
                        // The list is created lazily, so it stays null when there is nothing to
                        // wait for.
                        if (asyncJobOperations == null) {
                            asyncJobOperations = new ArrayList<>();
                        }

                        // The work runs on the common ForkJoinPool. The offset advances as soon as
                        // the task is queued, not when it finishes, so a failed stop is not read
                        // again from the stream.
                        asyncJobOperations.add(CompletableFuture.runAsync(() -> {

                            try {
                                if (ConnectorConstants.JOB_TYPE.LOAD.name()
                                        .equals(streamMessage.getBody().get("jobType"))) {
                                    // remove a load job
                                    jobManager.removeJob(jobId, false, true, true, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name());
                                } else {
                                    jobManager.stopJob(jobId, false, true, true);
                                }
                            } catch (StopJobUnhandledException sjue) {
                                ConnectExceptionUtils.INSTANCE.logError(LOGGER, sjue,
                                        "Instance: " + instanceId
                                                + " failed to process Job Claim Transition Event published on {connect}:cluster:stream:jobClaimTransitions");
                            }
                        }));
                    }

                    // STAGE JOB
                    else if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.STAGED.name().equals(transition)) {
                        // Every member reads this stream, but only the leader stages the job, so
                        // it is staged once.
                        if (jobManager.isClusterLeader()) {
                            jobManager.stageStoppedJob(jobId,
                                    streamMessage.getBody().get("jobType"));
                        } else {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Instance: {} is not the cluster leader, therefore cannot stage JobId: {}",
                                        instanceId, jobId);
                            }
                        }
                    }

                    else if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.MIGRATED.name().equals(transition)) {
                        if (asyncJobOperations == null) {
                            asyncJobOperations = new ArrayList<>();
                        }

                        asyncJobOperations.add(CompletableFuture.runAsync(() -> {
                            try {
                                // MIGRATED and RESTARTED differ only in the flag passed to
                                // restartJob.
                                jobManager.restartJob(jobId, true);
                            } catch (Exception e1) {
                                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e1,
                                        "Instance: " + instanceId
                                                + " failed to process Job Claim Transition Event published on {connect}:cluster:stream:jobClaimTransitions");
                            }
                        }));
                    }

                    else if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.RESTARTED.name().equals(transition)) {
                        if (asyncJobOperations == null) {
                            asyncJobOperations = new ArrayList<>();
                        }

                        asyncJobOperations.add(CompletableFuture.runAsync(() -> {

                            try {
                                jobManager.restartJob(jobId, false);
                            } catch (Exception e1) {
                                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e1,
                                        "Instance: " + instanceId
                                                + " failed to process Job Claim Transition Event published on {connect}:cluster:stream:jobClaimTransitions");
                            }
                        }));
                    }

                    else if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.CLAIMED.name().equals(transition)) {

                        // remove this instance from the job's blacklist, if it is blacklisted
                        removeJobFromBlacklist(jobId);
                    }

                    else if (ConnectorConstants.JOB_CLAIM_TRANSITIONS.RELINQUISHED.name().equals(transition)) {

                        // The instanceName field identifies the member that held the job.
                        String existingJobOwner = streamMessage.getBody()
                                .get("instanceName");

                        // Only the former owner stops its pipeline and returns its capacity; other
                        // members just remove the job from that owner's set.
                        if (instanceId.equals(existingJobOwner)) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace(
                                        "Instance: {} will attempt to stop JobId: {} replication pipeline because it is "
                                                + "operating without a job claim heartbeat lease. This might have occurred as a result of a network split/loss",
                                        instanceId,
                                        jobId);
                            }

                            // Blocks this loop for 3 seconds per such event, delaying the messages
                            // after it. An interrupt goes to the outer handler.
                            Thread.sleep(3000);

                            // On a false result, the claimed set and capacity are left unchanged.
                            boolean result = jobManager.stopJobProducerAndJobPipeline(jobId, true);

                            if (!result) {
                                // record the offset and skip the metadata cleanup
                                advanceClaimTransitionStreamOffset(streamMessage);
                                // Skips the advance at the end of the loop, which was already done
                                // just above.
                                continue;
                            }

                            // Set removal and capacity increment are committed together, so
                            // capacity returns only if the job leaves the set.
                            ServiceDao.INSTANCE.beginTransaction(WHOAMI);

                            // remove the job from its set
                            ServiceDao.INSTANCE.removeJobClaimFromClusterMemberSet(WHOAMI, instanceId, jobId);

                            // increment its remaining capacity
                            JobManagerDao.INSTANCE.incrementJobClaimRemainingCapacity(WHOAMI, instanceId,
                                    jobManager.getJobManagerDTO());

                            ServiceDao.INSTANCE.endTransaction(WHOAMI);

                            LOGGER.info(
                                    "Instance: {} successfully stopped JobId: {} replication pipeline because it was "
                                            + "operating without a job claim heartbeat lease. This might have occurred as a result of a network split/loss",
                                    instanceId, jobId);

                            LOGGER.info(
                                    "Instance: {} has {} remaining capacity to claim job(s) from its {} max allowable capacity",
                                    instanceId,
                                    jobManager.getJobManagerDTO().getJobClaimRemainingCapacity(),
                                    jobManager.getJobManagerDTO().getJobClaimMaxCapacity());
                        } else {

                            // The former owner's remaining capacity is not changed here.
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace(
                                        "Instance: {} will not stop replication pipeline for JobId: {} since it is not the former job owner",
                                        instanceId,
                                        jobId);
                            }

                            // only remove the job from the former owner's claimed set
                            ServiceDao.INSTANCE.removeJobClaimFromClusterMemberSet(WHOAMI, existingJobOwner, jobId);
                        }
                    } else {
                        // An unrecognized event is still passed by the offset advance below, so it
                        // is not read again.
                        LOGGER.error("Instance: {} consumed unrecognized Job Claim Transition Event: {} on {}",
                                instanceId, transition, "{connect}:cluster:stream:jobClaimTransitions");
                    }
                }

                // The offset advances once per message, in the order read within each stream.
                advanceClaimTransitionStreamOffset(streamMessage);
            }

            // accounting
            LOGGER.info("Instance: {} consumed {} message(s) published on {} in which {} were actionable ",
                    instanceId, streamMessages.size(), "{connect}:cluster:stream:jobClaimTransitions",
                    actionableMessages);

            // No async operation was queued, so there is nothing to join.
            if (asyncJobOperations != null) {
                // Wait for all async operations to complete
                CompletableFuture<Void> combinedFuture = CompletableFuture
                        .allOf(asyncJobOperations.toArray(new CompletableFuture[asyncJobOperations
                                .size()]));
                // If any task completed exceptionally, join throws and control reaches the handler
                // below. By then all offsets have already advanced.
                combinedFuture.join();
            }

        } catch (Exception e) {
            // Discards a relinquish transaction left open if a failure occurred between its begin
            // and end.
            ServiceDao.INSTANCE.discardTransaction(WHOAMI);
            // The count covers only messages reached before the failure.
            LOGGER.info("Instance: {} consumed {} message(s) published on {} in which {} were actionable ",
                    instanceId, streamMessages.size(), "{connect}:cluster:stream:jobClaimTransitions",
                    actionableMessages);
            ConnectExceptionUtils.INSTANCE.logError(LOGGER,
                    e, "Instance: "
                            + instanceId
                            + " failed to process Job Claim Transition Events published on {connect}:cluster:stream:jobClaimTransitions");
        }
    }

    /**
     * Returns the job-claim events followed by the task-claim events, or null when both streams
     * have nothing new. On first use, each offset is set to the stream's last generated ID. If
     * that lookup throws, the offset falls back to "0-0", and reading from there returns the whole
     * stream.
     */
    private List<StreamMessage<String, String>> getPendingClaimTransitionEvents() {
        if (this.lastJobClaimTransitionStreamOffset == null) {
            try {
                this.lastJobClaimTransitionStreamOffset = ServiceDao.INSTANCE
                        .getLastGeneratedIdByClaimTransitionsStream(WHOAMI,
                                "{connect}:cluster:stream:jobClaimTransitions");
            } catch (Exception e) {
                this.lastJobClaimTransitionStreamOffset = "0-0";
            }
        }

        if (this.lastTaskClaimTransitionStreamOffset == null) {
            try {
                this.lastTaskClaimTransitionStreamOffset = ServiceDao.INSTANCE
                        .getLastGeneratedIdByClaimTransitionsStream(WHOAMI,
                                "{connect}:cluster:stream:taskClaimTransitions");
            } catch (Exception e) {
                this.lastTaskClaimTransitionStreamOffset = "0-0";
            }
        }

        // Stays null unless at least one stream returns messages.
        List<StreamMessage<String, String>> streamMessages = null;

        // first read the job claim transitions stream
        List<StreamMessage<String, String>> jobClaimMessages = ServiceDao.INSTANCE
                .readJobClaimTransitionEvent(WHOAMI, "{connect}:cluster:stream:jobClaimTransitions",
                        this.lastJobClaimTransitionStreamOffset);

        if (jobClaimMessages != null && !jobClaimMessages.isEmpty()) {
            // A new list is made so the task-stream messages can be appended.
            streamMessages = new ArrayList<>(jobClaimMessages);
        }

        // then read the task claim transitions stream
        List<StreamMessage<String, String>> taskClaimMessages = ServiceDao.INSTANCE
                .readJobClaimTransitionEvent(WHOAMI, "{connect}:cluster:stream:taskClaimTransitions",
                        this.lastTaskClaimTransitionStreamOffset);

        if (taskClaimMessages != null && !taskClaimMessages.isEmpty()) {
            // Events from the two streams are not merged by time; every job event in this batch is
            // handled before any task event.
            if (streamMessages != null) {
                streamMessages.addAll(taskClaimMessages);
            } else {
                streamMessages = new ArrayList<>(taskClaimMessages);
            }
        }

        return streamMessages;
    }

    // Each stream's offset advances only past that stream's own messages.
    private void advanceClaimTransitionStreamOffset(StreamMessage<String, String> streamMessage) {
        // Messages from any stream other than the task stream, including the job stream, move the
        // job-claim offset.
        if ("{connect}:cluster:stream:taskClaimTransitions".equals(streamMessage.getStream())) {
            this.lastTaskClaimTransitionStreamOffset = streamMessage.getId();
        } else {
            this.lastJobClaimTransitionStreamOffset = streamMessage.getId();
        }
    }

}
