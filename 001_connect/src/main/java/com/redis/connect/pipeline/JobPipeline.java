/*
 * Runs one job's change events through an LMAX Disruptor ring buffer whose consumer stages are
 * chained strictly one after another. start() builds the transformer, the optional checkpoint
 * reader and the pre/post processors, then sorts the stages by index and wires one handler per
 * stage before it starts the disruptor. publish() translates each input into a ring slot, and any
 * failure there stops the job. stop() optionally waits until the ring is empty, then halts the
 * consumers and releases listeners, connections and processors, and restart() is stop(false)
 * followed by start().
 */
package com.redis.connect.pipeline;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.service.MetricsCollector;
import com.redis.connect.cluster.service.MetricsReporterProvider;
import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.constants.DomainConstants;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobPipelineDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.checkpoint.CheckpointReaderFactoryProvider;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.pipeline.event.handler.ChangeEventHandler;
import com.redis.connect.pipeline.event.handler.ChangeEventHandlerFactoryProvider;
import com.redis.connect.pipeline.event.handler.impl.BaseEventHandler;
import com.redis.connect.pipeline.event.handler.impl.CustomExceptionHandler;
import com.redis.connect.pipeline.event.transformer.ChangeEventTransformer;
import com.redis.connect.pipeline.event.transformer.ChangeEventTransformerFactoryProvider;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessorFactory;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.ServiceUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobPipeline<I, C> {

    static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    static final Logger LOGGER_MANAGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * This is null until start() and again after stop() halts it;
     * allowJobPipelineToReachFullCapacity() takes null to mean there are no consumers left to
     * drain.
     */
    private Disruptor<ChangeEventDTO> disruptor;
    /**
     * Set by start() and never cleared by stop(), so a capacity query made before the first
     * start() throws NullPointerException.
     */
    private RingBuffer<ChangeEventDTO> ringBuffer;
    /**
     * Passed to the Disruptor as the factory that preallocates the ring slots, and also passed to
     * publishEvent to fill a slot from the published input.
     */
    private ChangeEventTransformer<ChangeEventDTO, I> changeEventTransformer;
    /**
     * Stays 0 until start() copies it from the pipeline configuration.
     */
    private int bufferSize;
    /**
     * Remains null for LOAD jobs and when no stage is flagged as a checkpoint stage, and
     * checkpoint handlers then receive that null.
     */
    private CheckpointReader checkpointReader;
    private final String jobId;
    private final String jobType;
    private final JobDTO job;
    /**
     * The JVM runtime name, included in each log line so that messages from several processes can
     * be told apart.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Read by isStarted(); start() sets it just before the consumer threads launch, and stop()
     * clears it before anything else.
     */
    protected volatile AtomicReference<State> state = new AtomicReference<>(State.STOPPED);

    public JobPipeline(JobDTO job, String jobId, String jobType) {
        this.job = job;
        this.jobId = jobId;
        this.jobType = jobType;
    }

    public void start() throws Exception {
        if (LOGGER_MANAGER.isTraceEnabled()) {
            LOGGER_MANAGER.trace("Instance: {} JobId: {} will attempt to start its replication pipeline", this.instanceId, this.jobId);
        }
        JobPipelineDTO pipeline = this.job.getPipeline();
        this.bufferSize = pipeline.getPipelineBufferSize();
        String databaseType = this.job.getSource().getDatabase().getDatabaseType();
        this.changeEventTransformer = ChangeEventTransformerFactoryProvider.INSTANCE.getChangeEventTransformerFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType))
                .getInstance(this.jobId, this.jobType, this.job.getSource());

        // Only non-LOAD jobs look for a checkpoint stage, so this must run before
        // setSequentialHandlers hands the reader to the handlers.
        if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(this.jobType)) {
            setCheckpointReader(pipeline, databaseType);
        }

        // Processors are initialised before the Disruptor exists, so they are ready before any
        // event is translated.
        if (pipeline.getPreProcessorName() != null) {
            changeEventTransformer.setPreProcessor(ChangeEventProcessorFactory.INSTANCE.getInstance(this.jobId, this.jobType, this.job, pipeline.getPreProcessorName()));
            changeEventTransformer.getPreProcessor().init();
        }

        if (pipeline.getPostProcessorName() != null) {
            changeEventTransformer.setPostProcessor(ChangeEventProcessorFactory.INSTANCE.getInstance(this.jobId, this.jobType, this.job, pipeline.getPostProcessorName()));
            changeEventTransformer.getPostProcessor().init();
        }

        // The Disruptor requires a power-of-two buffer size and throws IllegalArgumentException
        // otherwise. ProducerType.SINGLE means publish() must be called from only one thread at a
        // time.
        this.disruptor = new Disruptor<>(this.changeEventTransformer, this.bufferSize, DaemonThreadFactory.INSTANCE, ProducerType.SINGLE, new BlockingWaitStrategy());

        // Handlers must be registered before disruptor.start(). This call also sorts the job's
        // stages in place.
        setSequentialHandlers(pipeline);

        this.ringBuffer = this.disruptor.getRingBuffer();
        this.state.set(State.STARTED);
        this.disruptor.start();

        LOGGER_MANAGER.info("Instance: {} JobId: {} successfully started its replication pipeline", this.instanceId, this.jobId);
    }

    private void setCheckpointReader(JobPipelineDTO jobPipelineDTO, String databaseType) throws Exception {

        // The loop runs over the list in its stored order before sorting; if several stages are
        // flagged, the reader from the last one replaces the earlier ones.
        for (JobPipelineStageDTO jobPipelineStage : jobPipelineDTO.getStages()) {
            if (jobPipelineStage.isCheckpointStageIndicator()) {
                this.checkpointReader = CheckpointReaderFactoryProvider.INSTANCE.getCheckpointFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType))
                        .getInstance(this.jobId, this.jobType, this.job.getSource().getDatabase().getDatabaseType(), jobPipelineStage);
            }
        }
    }

    private void setSequentialHandlers(JobPipelineDTO jobPipeline) throws Exception {
        boolean initialHandler = true;
        ChangeEventHandler previousChangeEventHandler = null;

        // Sorting first makes the handler chain below follow the ascending stage index rather than
        // the order the stages were configured in.
        sortJobPipelineStages(jobPipeline);

        boolean isCheckpointDistributedByHashSlot = false;

        for (JobPipelineStageDTO stage : jobPipeline.getStages()) {
            DatabaseDTO database = stage.getDatabase();
            // Rotation listeners are started for both the stage database and the checkpoint
            // database, and stop() stops the same pair.
            if (database.isCredentialsRotationEventListenerEnabled())
                CredentialsUtils.INSTANCE.startCredentialsRotationEventListener(database.getCredentialsDirectoryPath(), database.getCredentialsRotationEventListenerInterval(),
                        CredentialsUtils.supportedSourcesMap.get(database.getDatabaseType()), job.getJobName());

            DatabaseDTO checkpointDatabase = stage.getCheckpointDatabase();
            if (checkpointDatabase.isCredentialsRotationEventListenerEnabled())
                CredentialsUtils.INSTANCE.startCredentialsRotationEventListener(checkpointDatabase.getCredentialsDirectoryPath(), checkpointDatabase.getCredentialsRotationEventListenerInterval(),
                        CredentialsUtils.supportedSourcesMap.get(checkpointDatabase.getDatabaseType()), job.getJobName());


            String changeEventHandlerType;
            // The handler type is taken from a non-blank user-defined type first, then from the
            // database type. For example, a blank user type with a non-blank database type picks
            // the database type, and both blank raise ValidationException, which aborts start().
            if (stage.getUserDefinedType() != null && !stage.getUserDefinedType().isBlank()) {
                changeEventHandlerType = stage.getUserDefinedType();
            } else if (database.getDatabaseType() != null && !database.getDatabaseType().isBlank()) {
                changeEventHandlerType = database.getDatabaseType();
            } else {
                throw new ValidationException("Failed to add pipeline stage due to invalid ChangeEventHandlerType");
            }
            ChangeEventHandler changeEventHandler = ChangeEventHandlerFactoryProvider.INSTANCE.getChangeEventHandlerFactory(changeEventHandlerType)
                    .getInstance(this.jobId, this.jobType, stage);

            // Only a BaseEventHandler that reports itself as a checkpoint stage receives the
            // reader. The hash-slot flag from the last such stage is what the exception handler is
            // given.
            if (changeEventHandler instanceof BaseEventHandler) {
                if (((BaseEventHandler) changeEventHandler).isCheckpointStage()) {
                    ((BaseEventHandler) changeEventHandler).setCheckpointReader(this.checkpointReader);
                    isCheckpointDistributedByHashSlot = ((BaseEventHandler) changeEventHandler).isCheckpointDistributedByHashSlots();
                }
            }

            // The first stage consumes straight from the ring, and each later stage waits on the
            // one before it. With stages A, B and C, C sees event n only after B has handled it,
            // and B only after A.
            if (initialHandler) {
                disruptor.handleEventsWith(changeEventHandler);
                initialHandler = false;
            } else {
                disruptor.after(previousChangeEventHandler).handleEventsWith(changeEventHandler);

            }

            // The cast requires every metrics-enabled handler in a non-LOAD job with REDIS metrics
            // to implement MetricsCollector; otherwise it throws ClassCastException.
            if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(this.jobType) && stage.isMetricsEnabled()
                    && (JobManagerProvider.INSTANCE.getInstance().getMetricsType().equals(DomainConstants.METRIC_TYPE.REDIS))) {
                MetricsReporterProvider.INSTANCE.addMetricsCollector(this.jobId, stage.getStageName(), (MetricsCollector) changeEventHandler);
            }


            previousChangeEventHandler = changeEventHandler;

            if (LOGGER_MANAGER.isTraceEnabled()) {
                LOGGER_MANAGER.trace("Instance: {} added pipeline stage {} to JobId: {}", this.instanceId, stage.getStageName(), this.jobId);
            }
        }

        // The default exception handler is set after all stages exist, so it covers every one of
        // them.
        disruptor.setDefaultExceptionHandler(new CustomExceptionHandler(this.jobId, this.jobType, ServiceUtils.INSTANCE.createCheckpointName(this.jobId), isCheckpointDistributedByHashSlot));
    }

    /**
     * The args count is logged as the number of events.
     */
    public void publish(I i, Object... args) throws StopJobException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Instance: {} JobId: {} publishing {} events", this.instanceId, this.jobId, args.length);
        }
        try {
            // Waits for a free slot when the ring is full. Any exception, including
            // NullPointerException when start() never ran, goes to handlePublishEventException,
            // which always throws.
            this.ringBuffer.publishEvent(changeEventTransformer, i, args);
        } catch (Exception e) {
            handlePublishEventException(e);
        }
    }

    public void stop(boolean bypassJobPipelineFromQuiesce) throws Exception {
        if (LOGGER_MANAGER.isTraceEnabled()) {
            LOGGER_MANAGER.trace("Instance: {} JobId: {} will attempt to stop its replication pipeline", this.instanceId, this.jobId);
        }
        // The state flips first, so isStarted() already reports false while the ring drains.
        this.state.set(State.STOPPED);

        // Draining blocks until every published event has passed every stage; bypassing it halts
        // the consumers with events still in flight.
        if (!bypassJobPipelineFromQuiesce) {
            allowJobPipelineToReachFullCapacity();
        }
        if (disruptor != null) {
            // halt() stops the consumer threads, and clearing the field lets a later drain call
            // return at once.
            disruptor.halt();
            disruptor = null;
        }
        MetricsReporterProvider.INSTANCE.removeMetricsCollectors(this.jobId);

        JobPipelineDTO pipeline = this.job.getPipeline();
        for (JobPipelineStageDTO stage : pipeline.getStages()) {
            DatabaseDTO database = stage.getDatabase();
            // A stage with no database type has no listener of its own to stop, but its checkpoint
            // listener and the job's connections are still cleaned up.
            if (database.getDatabaseType() != null && database.isCredentialsRotationEventListenerEnabled()) {
                CredentialsUtils.INSTANCE.stopCredentialsRotationEventListener(database.getCredentialsDirectoryPath(), CredentialsUtils.supportedSourcesMap.get(database.getDatabaseType()), job.getJobName());
            }
            DatabaseDTO checkpointDatabase = stage.getCheckpointDatabase();
            if (checkpointDatabase.isCredentialsRotationEventListenerEnabled())
                CredentialsUtils.INSTANCE.stopCredentialsRotationEventListener(checkpointDatabase.getCredentialsDirectoryPath(), CredentialsUtils.supportedSourcesMap.get(checkpointDatabase.getDatabaseType()), job.getJobName());
            // Connections are closed and the client shut down once per stage, each time for the
            // same jobId, so a job with several stages repeats these calls.
            RedisConnectionProvider connectionProvider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE.getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
            // Close the cached connections obtained by this job (jobId)
            connectionProvider.closeCachedConnections(this.jobId);
            // Shut down the cached redis client for this job (jobId)
            connectionProvider.shutdownCachedRedisClient(this.jobId);
        }

        // The transformer is null when start() failed before creating it.
        if (changeEventTransformer != null && changeEventTransformer.getPreProcessor() != null)
            changeEventTransformer.getPreProcessor().destroy();
        if (changeEventTransformer != null && changeEventTransformer.getPostProcessor() != null)
            changeEventTransformer.getPostProcessor().destroy();

        LOGGER_MANAGER.info("Instance: {} JobId: {} successfully stopped its replication pipeline", this.instanceId, this.jobId);
    }

    public void restart() throws Exception {
        LOGGER_MANAGER.info("Instance: {} JobId: {} will begin the restart process for its replication pipeline", this.instanceId, this.jobId);
        // stop(false) drains before halting, then start() rebuilds the transformer, checkpoint
        // reader, disruptor and ring buffer from the same JobDTO. If start() fails, the state is
        // left STOPPED.
        stop(false);
        start();
        LOGGER_MANAGER.info("Instance: {} JobId: {} successfully completed the restart process for its replication pipeline", this.instanceId, this.jobId);
    }

    public boolean hasAvailableCapacity(int requiredCapacity) {
        // Delegates to the current ring buffer, which start() must already have created.
        return this.ringBuffer.hasAvailableCapacity(requiredCapacity);
    }

    public long remainingCapacity() {
        // Counts the free slots; a 1024-slot ring with 24 events in flight returns 1000.
        return this.ringBuffer.remainingCapacity();
    }

    /**
     * Returns at once when start() never created a ring buffer, or when stop() already halted its
     * consumers, so that no capacity can come back.
     */
    public void allowJobPipelineToReachFullCapacity() throws Exception {
        if (this.ringBuffer == null || this.disruptor == null) {
            return;
        }

        // The in-flight count is bufferSize minus the free slots, so 1024 - 1000 gives 24.
        LOGGER_MANAGER.info("Instance: {} JobId: {} will pause until {} records that have already been published to the replication pipeline complete their stages", this.instanceId, this.jobId, bufferSize - this.ringBuffer.remainingCapacity());
        StopWatch watch = new StopWatch();
        watch.start();
        // Polls with no upper time bound until every slot is free, sleeping for the source's
        // configured interval between checks.
        while (!this.hasAvailableCapacity(bufferSize)) {
            Thread.sleep(job.getSource().getIntermittentEventSleepDuration());
        }
        watch.stop();

        LOGGER_MANAGER.info("Instance: {} JobId: {} has successfully reached full capacity for its replication pipeline in Duration: {} milliseconds", this.instanceId, this.jobId, watch.getTime());
    }


    public CheckpointReader getCheckpointReader() {
        return checkpointReader;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isStarted() {
        // This reports the state flag, not whether the consumer threads are actually running.
        return State.STARTED.equals(this.state.get());
    }

    private void sortJobPipelineStages(JobPipelineDTO jobPipelineDTO) {
        List<JobPipelineStageDTO> stages = jobPipelineDTO.getStages();
        // A single stage is left as is. An empty list still passes through and is replaced by a
        // new empty list.
        if (stages.size() == 1) {
            return;
        }

        // The TreeMap orders the stages by ascending index; for example, indexes 3, 1, 2 become 1,
        // 2, 3. A duplicate index replaces the earlier stage, which then drops out of the
        // pipeline.
        Map<Integer, JobPipelineStageDTO> sortedMap = new TreeMap<>();
        for (JobPipelineStageDTO jobPipelineStage : stages) {
            sortedMap.put(jobPipelineStage.getIndex(), jobPipelineStage);
        }

        Iterator<Map.Entry<Integer, JobPipelineStageDTO>> iterator = sortedMap.entrySet().iterator();
        List<JobPipelineStageDTO> orderedList = new ArrayList<>();
        while (iterator.hasNext()) {
            orderedList.add(iterator.next().getValue());
        }
        // The job DTO's stage list is replaced in place, so stop() and later restarts iterate the
        // sorted list.
        jobPipelineDTO.setStages(orderedList);
    }

    private void handlePublishEventException(Exception e) throws StopJobException {
        // Only the log wording differs by job type; LOAD jobs are reported as removed and the
        // others as stopped.
        if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(this.jobType)) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " will attempt to remove JobId: " + this.jobId + " for manual analysis");
        } else {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " will attempt to stop JobId: " + this.jobId + " for manual analysis");
        }
        // The job is stopped here before the throw, so callers receive an exception that marks the
        // stop as already handled and carries only the jobId.
        ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(e, this.jobId, this.jobType, false);

        throw new StopJobHandledException(jobId);
    }

    public int getBufferSize() {
        // Returns 0 until start() has read the configured size.
        return bufferSize;
    }

    protected enum State {
        STARTED,
        STOPPED
    }

    ;
}
