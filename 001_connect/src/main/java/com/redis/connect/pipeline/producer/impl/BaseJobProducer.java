/*
 * Abstract base for source-database producers. It holds a job's identity, its JobPipeline, its
 * source settings and a STARTED/STOPPED/PAUSED state, and supplies common steps for subclasses.
 * init must run before partition routing, because it derives partitionId from the partition count.
 * startSourceConnection and stopSourceConnection here manage only the credentials-rotation
 * listener, and restartSourceConnection chains the two. The pipeline checks block the calling
 * thread with sleeps until the pipeline recovers or a retry limit is hit, never overwriting
 * STOPPED.
 */
package com.redis.connect.pipeline.producer.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.connection.ConnectionProvider;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.UnavailablePipelineCapacityException;
import com.redis.connect.pipeline.JobPipeline;
import com.redis.connect.pipeline.event.strategy.sequence.impl.TimeSequenceStrategy;
import com.redis.connect.pipeline.producer.JobProducer;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.ServiceUtils;

import dev.failsafe.RetryPolicy;
import dev.failsafe.RetryPolicyBuilder;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJobProducer implements JobProducer {

    protected static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    protected static final Logger LOGGER_MANAGER = LoggerFactory.getLogger("redis-connect-manager");

    /**
     * Runtime MXBean name of this JVM; every log line in this class includes it.
     */
    protected final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    protected final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();
    /**
     * One mapper is shared by every producer instance.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper();

    protected String jobName;
    protected String jobId;
    protected String jobType;
    protected JobPipeline jobPipeline;
    protected JobSourceDTO jobSourceDTO;
    protected ConnectionProvider connectionProvider;
    protected boolean isJobPartitioned = false;
    /**
     * The defaults describe an unpartitioned job, where everything belongs to partition 1 until
     * init says otherwise.
     */
    protected int partitionId = 1;
    protected int partitions;
    /**
     * Stays null until it is assigned through setRetryPolicy or by a subclass, for example from
     * initializeRetryPolicy.
     */
    protected RetryPolicy<Object> retryPolicy;
    protected int pollRetryAttempts = 0;
    protected  boolean bypassRecoveryAttemptsEnabled = false;
    protected TimeSequenceStrategy timeSequenceStrategy;

    // Producer related
    protected volatile AtomicReference<State> state = new AtomicReference<>(State.STOPPED);

    protected static final long ESCAPE_CODE = -1L;

    public BaseJobProducer(JobSourceDTO jobSourceDTO,
                           String jobId,
                           String jobType,
                           int partitions) {
        this.jobSourceDTO = jobSourceDTO;
        this.jobType = jobType;
        this.jobId = jobId;
        // The job name is derived from the id and type through ServiceUtils rather than passed in.
        this.jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
        this.partitions = partitions;
    }

    @Override
    public void init() throws Exception {

        // A partition count of 1 or less keeps the defaults, so partitionId stays 1 and every key
        // belongs to this producer.
        if (partitions > 1) {
            isJobPartitioned = true;
        }

        if (isJobPartitioned) {
            // Partitioned jobs learn which slice they own from ServiceUtils; isCorrectPartition
            // compares keys against this value.
            partitionId = ServiceUtils.INSTANCE.getPartitionId(jobId, jobType);
        }
    }

    @Override
    public void startSourceConnection() throws Exception {

        DatabaseDTO database = jobSourceDTO.getDatabase();

        // The listener is identified by the credentials directory, the source type from
        // supportedSourcesMap and the job name; stopSourceConnection passes the same three values
        // so that it reaches the same listener.
        if (database.isCredentialsRotationEventListenerEnabled()) {
            CredentialsUtils.INSTANCE.startCredentialsRotationEventListener(database.getCredentialsDirectoryPath(), database.getCredentialsRotationEventListenerInterval(),
                    CredentialsUtils.supportedSourcesMap.get(database.getDatabaseType()), jobName);
        }
    }

    @Override
    public void stopSourceConnection(boolean bypassJobPipelineFromQuiesce) throws Exception {

        DatabaseDTO database = jobSourceDTO.getDatabase();

        if (database.isCredentialsRotationEventListenerEnabled()) {
            CredentialsUtils.INSTANCE.stopCredentialsRotationEventListener(database.getCredentialsDirectoryPath(),
                    CredentialsUtils.supportedSourcesMap.get(database.getDatabaseType()), jobName);
        }
    }

    @Override
    public boolean restartJobPipeline() throws Exception {

        // Only a pipeline that exists and is already started gets restarted; false tells the
        // caller that nothing was done.
        if (jobPipeline != null && jobPipeline.isStarted()) {
            jobPipeline.restart();
            return true;
        }

        return false;
    }

    /**
     * Restarts the source database connection.
     *
     * @throws Exception
     */
    @Override
    public void restartSourceConnection() throws Exception {

        LOGGER_MANAGER.info("Instance: {} JobId: {} will begin the restart process for its source connection", instanceId, jobId);
        // If stop throws, the restart aborts before start runs and the completion log line is
        // skipped.
        stopSourceConnection(false);
        startSourceConnection();
        LOGGER_MANAGER.info("Instance: {} JobId: {} successfully completed the restart process for its source connection", instanceId, jobId);
    }

    /**
     * Blocks until the pipeline can accept requiredCapacity more events, sleeping
     * IntermittentEventSleepDuration between checks. With maxRetryAttempts of -1 it retries
     * without limit; otherwise it throws UnavailablePipelineCapacityException. For example, with a
     * limit of 3, passes 1 to 3 sleep while the pipeline is still full, and pass 4 fails 3 < 3 and
     * throws. With a limit of 0 it throws at once after the failed quick check.
     */
    protected void validateJobPipelineHasCapacity(int requiredCapacity) throws Exception {

        // Quick escape when the Job Pipeline has sufficient capacity
        if (jobPipeline.hasAvailableCapacity(requiredCapacity)) {
            return;
        } else {

            // A STOPPED producer stays STOPPED; otherwise PAUSED marks that polling is being held
            // back.
            if (!State.STOPPED.equals(state.get())) {
                state.set(State.PAUSED);
            }

            // Otherwise manually poll the Job Pipeline to ensure it has sufficient capacity
            boolean postponePollNewEvents = true;
            int attempts = 0;
            int maxRetryAttempts = jobSourceDTO.getSlowConsumerMaxRetryAttempts();

            while (postponePollNewEvents) {

                // With -1 the || short-circuits, so attempts is never incremented, cannot
                // overflow, and is logged as 0.
                if (maxRetryAttempts == -1 || attempts++ < maxRetryAttempts) {

                    if (!jobPipeline.hasAvailableCapacity(requiredCapacity)) {
                        LOGGER.warn("Instance: {} JobId: {} skipped polling the source - SlowConsumerRetryAttempt: {} out of MaxRetryAttempts: {} - since its replication pipeline's RequiredCapacity: {} only has AvailableCapacity: {}. Therefore the producer will sleep for IntermittentEventSleepDuration: {} before the next attempt. If MaxRetryAttempts == -1, it could iterate forever.",
                                instanceId, jobId, attempts, maxRetryAttempts, requiredCapacity, jobPipeline.remainingCapacity(), jobSourceDTO.getIntermittentEventSleepDuration());
                        // The sleep runs on the producer thread; an interrupt escapes to the
                        // caller as InterruptedException.
                        Thread.sleep(jobSourceDTO.getIntermittentEventSleepDuration());
                    } else {
                        postponePollNewEvents = false;
                    }
                } else {
                    throw new UnavailablePipelineCapacityException("Could not free up available capacity to continue the replication pipeline after " + maxRetryAttempts + " retry attempts * the pollInterval as per its configuration");
                }
            }

            // Returns to STARTED once capacity is back, unless the state was set to STOPPED during
            // the wait.
            if (!State.STOPPED.equals(state.get())) {
                state.set(State.STARTED);
            }
        }
    }

    /**
     * Same retry loop as the capacity check, with the same SlowConsumer limit and sleep, but it
     * waits for the pipeline to report started. A STOPPED producer returns at once instead of
     * waiting, and the state is not set to PAUSED during the wait.
     */
    protected void validateJobPipelineAvailability() throws Exception {

        // Quick escape when the Job Pipeline is online
        if (jobPipeline.isStarted()) {
            return;
        } else if (State.STOPPED.equals(state.get())) {
            return;
        } else {

            // Otherwise manually poll the Job Pipeline for up to configured retry attempts to have it recover availability
            boolean postponePollNewEvents = true;
            int attempts = 0;
            int maxRetryAttempts = jobSourceDTO.getSlowConsumerMaxRetryAttempts();

            while (postponePollNewEvents) {

                if (maxRetryAttempts == -1 || attempts++ < maxRetryAttempts) {

                    if (!jobPipeline.isStarted()) {
                        LOGGER.warn("Instance: {} JobId: {} skipped polling the source - SlowConsumerRetryAttempt: {} out of MaxRetryAttempts: {} - since its replication pipeline was not available. Therefore the producer will sleep for IntermittentEventSleepDuration: {} before the next attempt. If MaxRetryAttempts == -1, it could iterate forever.",
                                instanceId, jobId, attempts, maxRetryAttempts, jobSourceDTO.getIntermittentEventSleepDuration());
                        Thread.sleep(jobSourceDTO.getIntermittentEventSleepDuration());
                    } else {
                        postponePollNewEvents = false;
                    }
                } else {
                    throw new UnavailablePipelineCapacityException("Could not restart its replication pipeline after " + maxRetryAttempts + " retry attempts * the pollInterval as per configuration");
                }
            }

            if (!State.STOPPED.equals(state.get())) {
                state.set(State.STARTED);
            }
        }
    }

    /**
     * Builds a Failsafe policy that retries only on exceptionClass and its subclasses. It is
     * bounded by a retry count and by a total duration in minutes, with backoff in seconds that
     * grows by the delay factor up to the max delay. For example, delay 1, max 30 and factor 2
     * give waits of 1, 2, 4, 8, 16, 30, 30 seconds.
     */
    protected RetryPolicy<Object> initializeRetryPolicy(Class exceptionClass) {

        RetryPolicyBuilder<Object> builder = RetryPolicy.builder();
        builder.handle(exceptionClass);
        builder.withMaxRetries(jobSourceDTO.getSourceConnectionMaxRetryAttempts());
        builder.withMaxDuration(Duration.ofMinutes(jobSourceDTO.getSourceConnectionMaxRetryDuration()));
        builder.withBackoff(jobSourceDTO.getSourceConnectionRetryDelayInterval(), jobSourceDTO.getSourceConnectionRetryMaxDelayInterval(), ChronoUnit.SECONDS, jobSourceDTO.getSourceConnectionRetryDelayFactor());

        return builder.build();
    }

    /**
     * Decides whether this producer owns key. Partitions are numbered 1..partitions, so the hash
     * is reduced modulo partitions and shifted up by one.
     */
    protected boolean isCorrectPartition(Object key) {

        if (key != null) {

            // floorMod keeps keys with a negative hashCode inside 1..partitions
            if (partitionId != Math.floorMod(key.hashCode(), partitions) + 1) {
                return false;
            } else {

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} JobId: {} published Key: {} to Partition: {}", instanceId, jobId, key, partitionId);
                }
            }
        } else {

            // Keyless events are published only by partition 1, so exactly one partitioned
            // producer handles them.
            if (partitionId != 1) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Instance: {} JobId: {} no key was provided; routing to partition 1", instanceId, jobId);
                }

                return false;
            } else {
                // Partition 1 still publishes the keyless event, but logs a warning.
                LOGGER.warn("Instance: {} JobId: {} could not identify key so will publish to Partition: {}", instanceId, jobId, partitionId);
            }
        }

        return true;
    }

    /**
     * Returns true when the job is not in the staged set and, if a JobManager claim exists for it,
     * its status is stopped and it has no owner. Without a claim, only the staged check applies.
     * Any RedisConnectException from these checks yields false.
     */
    protected boolean validateJobIsStopped() {

        try {

            JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobId);

            if (JobClaimDao.INSTANCE.exists(JobManager.class.getSimpleName(), jobId)) {
                JobValidation.INSTANCE.validateJobStatusIsStopped(jobId);
                JobValidation.INSTANCE.validateJobOwnerUnassigned(jobId);
            }
            return true;
        } catch (RedisConnectException e) {
            return false;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobId() {
        return jobId;
    }

    public String getJobType() {
        return jobType;
    }

    public JobPipeline getJobPipeline() {
        return jobPipeline;
    }

    public JobSourceDTO getJobSourceDTO() {
        return jobSourceDTO;
    }

    public ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    public boolean isJobPartitioned() {
        return isJobPartitioned;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public int getPartitions() {
        return partitions;
    }

    public RetryPolicy<Object> getRetryPolicy() {
        return retryPolicy;
    }

    public int getPollRetryAttempts() {
        return pollRetryAttempts;
    }

    public boolean isBypassRecoveryAttemptsEnabled() {
        return bypassRecoveryAttemptsEnabled;
    }

    public TimeSequenceStrategy getTimeSequenceStrategy() {
        return timeSequenceStrategy;
    }

    public AtomicReference<State> getState() {
        return state;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setJobPipeline(JobPipeline jobPipeline) {
        this.jobPipeline = jobPipeline;
    }

    public void setJobSourceDTO(JobSourceDTO jobSourceDTO) {
        this.jobSourceDTO = jobSourceDTO;
    }

    public void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public void setJobPartitioned(boolean jobPartitioned) {
        isJobPartitioned = jobPartitioned;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }

    public void setRetryPolicy(RetryPolicy<Object> retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void setPollRetryAttempts(int pollRetryAttempts) {
        this.pollRetryAttempts = pollRetryAttempts;
    }

    public void setBypassRecoveryAttemptsEnabled(boolean bypassRecoveryAttemptsEnabled) {
        this.bypassRecoveryAttemptsEnabled = bypassRecoveryAttemptsEnabled;
    }

    public void setTimeSequenceStrategy(TimeSequenceStrategy timeSequenceStrategy) {
        this.timeSequenceStrategy = timeSequenceStrategy;
    }

    /**
     * Replaces the holder itself, so code that kept the old AtomicReference from getState no
     * longer sees updates.
     */
    public void setState(AtomicReference<State> state) {
        this.state = state;
    }

    /**
     * The pipeline checks treat STOPPED as sticky; only the capacity check sets PAUSED.
     */
    protected enum State {STARTED, STOPPED, PAUSED}
}
