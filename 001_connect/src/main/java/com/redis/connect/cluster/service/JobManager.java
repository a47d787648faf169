/*
 * Runs one cluster member's share of job management against Redis. init reads and validates a
 * properties file into a JobManagerDTO, opens the Redis connections and registers the member. It
 * then schedules leader election (this class's run), a JobReaper, a JobClaimer and an optional
 * metrics reporter on scheduled pools. Jobs move between the staged and stopped Redis sets through
 * stageNewJob, stageStoppedJob, stopJob, removeJob and restartJob; each does its Redis checks and
 * writes under the object's monitor and tears down the local producer afterwards, outside it.
 * Local runtime state is three concurrent maps that startJobProducer and
 * scheduleRecurringHeartbeatLeaseRenewal fill and stopJobProducerAndJobPipeline empties. Call init
 * before anything else, because the executors and the DTO only exist after it.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.JobManagerDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.constants.DomainConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.exception.StopJobUnhandledException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.JobPipeline;
import com.redis.connect.pipeline.producer.JobProducer;
import com.redis.connect.pipeline.producer.executor.JobProducerThreadPoolExecutor;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.ConnectThreadFactory;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.FileUtils;
import com.redis.connect.utils.PropertiesReaderUtils;
import com.redis.connect.utils.ServiceUtils;

import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisCommandInterruptedException;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.internal.AttributesMap;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Runnable so that init can hand this object to the scheduled pool as the periodic
 * leader-election task, which reaches clusterLeaderElection through run.
 */
public class JobManager implements Runnable {

    /**
     * The logger is looked up by a fixed name rather than by class, so all of this class's output
     * lands under that name in logging configuration.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * Passed as the caller tag on every DAO call in this class.
     */
    public static final String WHOAMI = "JobManager";
    public static final String WHOAMI_BO = "JobOrchestrator";
    /**
     * The JVM runtime name serves as this member's id: it is stored as the cluster member id,
     * suffixed onto per-member keys and printed in every log line.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * 10 * 1000 = 10,000 ms: the first run of leader election and of the JobReaper waits this
     * long, while the JobClaimer starts at once.
     */
    private final long serviceStartDelay = 10 * 1000;

    /**
     * One scheduled pool shared by leader election, the reaper, the claimer and every heartbeat
     * renewal. Its size comes from job.manager.services.threadpool.size (default 2) and is forced
     * to 1 on CLI-only members.
     */
    private ScheduledThreadPoolExecutor JOB_MANAGER_SERVICES_EXECUTOR;
    /**
     * Created only when the claim service is enabled, so startJobProducer can submit work only on
     * such members.
     */
    private JobProducerThreadPoolExecutor JOB_PRODUCER_EXECUTOR;
    /**
     * Created only when cluster metrics are enabled with the REDIS metric type; it then drives the
     * metrics reporter every 5,000 ms.
     */
    private ScheduledThreadPoolExecutor METRICS_REPORTER_EXECUTOR;
    private ScheduledThreadPoolExecutor PROMETHEUS_REPORTER_EXECUTOR;
    /**
     * Keyed by heartbeat key: the leader key set in clusterLeaderElection, or a per-job key built
     * by ServiceUtils. stopJobProducerAndJobPipeline cancels and removes a job's entry.
     */
    private Map<String, ScheduledFuture> heartbeatFutures = new ConcurrentHashMap<>();
    /**
     * Keyed by job id. startJobProducer and stopJobProducerAndJobPipeline keep this map and
     * jobProducers in step; the stop changes them outside the monitor, so they are concurrent.
     */
    private Map<String, Future<?>> jobProducerFutures = new ConcurrentHashMap<>();
    /**
     * Keyed by job id. It holds the running producer that stopJobProducerAndJobPipeline later
     * stops and casts to BaseJobProducer to reach its pipeline.
     */
    private Map<String, JobProducer> jobProducers = new ConcurrentHashMap<>();
    /**
     * Holds both the loaded configuration and the live remaining claim capacity, which
     * JobManagerDao updates when jobs are released.
     */
    private JobManagerDTO jobManagerDTO;
    /**
     * Set only by initializeOtelMetrics, so it stays null unless the metric type is OTEL.
     */
    protected Tracer telemetryTracer;

    /**
     * Null unless OTEL metrics were initialised; incrementOtelCounter returns early on a null
     * counter.
     */
    protected LongCounter jobStarts;

    protected LongCounter jobStops;

    /**
     * Base attributes, carrying the host identifier, that every counter increment copies before
     * adding its job attribute.
     */
    protected Attributes attributes;

    /**
     * Set true once this member wins an election. restartJob reads it to decide whether to restage
     * a job itself or publish a stage request.
     */
    private boolean clusterLeader;

    private boolean jobManagementServicesEnabled;

    /**
     * Resolves the config path from the JOB_MANAGER_CONFIG_PATH system property, falling back to
     * ../config/jobmanager.properties relative to the working directory. It then loads and
     * validates the file and delegates to the two-argument init.
     */
    public void init(boolean isCLIOnlyClusterMember) throws Exception {

        String path = System.getProperty("JOB_MANAGER_CONFIG_PATH", String.valueOf(Paths.get("../config/jobmanager.properties")));
        File file = new File(path);
        // A missing path and a directory both fail here, before any Redis connection is opened.
        if (file.exists() && file.isFile()) {
            init(isCLIOnlyClusterMember, loadJobManagerConfiguration(path));
        } else {
            throw new ValidationException("JOB_MANAGER_CONFIG_PATH needs to be passed as a SYSTEM PROPERTY and must be a valid file");
        }
    }

    /**
     * The order matters: Redis connections are reset before any DAO call, the member is registered
     * before services start, and the pool must exist before anything is scheduled on it. Any
     * failure propagates to the caller, leaving whatever was already scheduled running.
     */
    public void init(boolean isCLIOnlyClusterMember, JobManagerDTO dto) throws Exception {

        jobManagerDTO = dto;

        // A CLI-only member must never lead, reap or claim, so those services are switched off and
        // a single thread is enough for the JobClaimer that is still scheduled below.
        if (isCLIOnlyClusterMember) {
            jobManagerDTO.setCliOnlyEnabled(true);
            jobManagerDTO.setJobManagerServicesEnabled(false);
            jobManagerDTO.setJobClaimServiceEnabled(false);
            jobManagerDTO.setJobManagerServicesThreadPoolSize(1);
        }

        // Every DAO call below goes through these connections, so this must come first.
        BaseDao.resetRedisConnections(jobManagerDTO.getDatabase(), true);

        ServiceDao.INSTANCE.enterpriseCheck(WHOAMI);

        // Stores this member's configuration under its instanceId so other members and the leader
        // can see its capacity.
        JobManagerDao.INSTANCE.save(WHOAMI, instanceId, jobManagerDTO);

        if (!isCLIOnlyClusterMember) {
            try {

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} will attempt to create Job Claim Assignment Stream and Consumer Group", instanceId);
                }

                // Any RedisCommandExecutionException is treated as the group already existing,
                // which is the normal outcome on every member after the first; other exception
                // types propagate out of init.
                ClusterDao.INSTANCE.createJobAssignmentStreamAndConsumerGroup(WHOAMI);
                LOGGER.info("Instance: {} successfully created Job Claim Assignment Stream and Consumer Group", instanceId);
            } catch (RedisCommandExecutionException rcee) {
                LOGGER.info("Instance: {} skipped creating Job Claim Assignment Consumer Group since it already exists", instanceId);
            }
        }

        JOB_MANAGER_SERVICES_EXECUTOR = new ScheduledThreadPoolExecutor(jobManagerDTO.getJobManagerServicesThreadPoolSize()
                , new ConnectThreadFactory("JOB_MANAGER_THREADPOOL"));
        // Cancelled tasks, such as a stopped job's heartbeat renewal, are dropped from the work
        // queue at once instead of waiting there until their next trigger time.
        JOB_MANAGER_SERVICES_EXECUTOR.setRemoveOnCancelPolicy(true);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} successfully instantiated JobManager services threadpool", instanceId);
        }

        if (jobManagerDTO.isJobManagerServicesEnabled()) {
            // Fixed rate: after the 10,000 ms delay run fires every
            // cluster.election.attempt.interval ms (default 5,000). A slow run delays the next one
            // rather than overlapping it.
            JOB_MANAGER_SERVICES_EXECUTOR.scheduleAtFixedRate(this, serviceStartDelay, jobManagerDTO.getClusterElectionAttemptInterval(), TimeUnit.MILLISECONDS);
            LOGGER.info("Instance: {} successfully started JobManager service", instanceId);

            // The reap interval is validated to be at least 2,000 ms longer than the claim
            // interval, so the reaper always runs less often than the claimer.
            JOB_MANAGER_SERVICES_EXECUTOR.scheduleAtFixedRate(new JobReaper(), serviceStartDelay, jobManagerDTO.getJobReapAttemptInterval(), TimeUnit.MILLISECONDS);
            LOGGER.info("Instance: {} successfully started JobReaper service", instanceId);
        } else {
            LOGGER.warn("Instance: {} disabled Job Management Services so it cannot become cluster leader and run its JobReaper service. Confirm if this is the expected configuration", instanceId);
        }

        // Scheduled whether or not the claim service is enabled and even on CLI-only members, with
        // no initial delay.
        JOB_MANAGER_SERVICES_EXECUTOR.scheduleAtFixedRate(new JobClaimer(), 0, jobManagerDTO.getJobClaimAttemptInterval(), TimeUnit.MILLISECONDS);

        if (!isCLIOnlyClusterMember) {
            LOGGER.info("Instance: {} successfully started JobClaimer service", instanceId);
        }

        if (jobManagerDTO.isJobClaimServiceEnabled()) {
            enableJobClaimService();
        } else {
            // With claims disabled no producer pool is created, and both capacities are zeroed so
            // the stored configuration reflects that this member holds no slots.
            jobManagerDTO.setJobClaimMaxCapacity(0);
            jobManagerDTO.setJobClaimRemainingCapacity(0L);
        }
    }

    /**
     * Builds the producer pool with core and maximum size both equal to job.claim.max.capacity and
     * an unbounded queue. At most that many producers run at once and any extra submissions wait.
     * The Long.MAX_VALUE keep-alive means idle threads are effectively never reclaimed. It then
     * starts whichever metrics path matches the configured type.
     */
    private void enableJobClaimService() {
        JOB_PRODUCER_EXECUTOR = new JobProducerThreadPoolExecutor(jobManagerDTO.getJobClaimMaxCapacity(), jobManagerDTO.getJobClaimMaxCapacity(),
                Long.MAX_VALUE, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ConnectThreadFactory("JOB_PRODUCER_THREADPOOL"));
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} successfully instantiated JobProducer threadpool", instanceId);
        }

        if (jobManagerDTO.isClusterMetricsEnabled()) {

            // The metric type holds a single enum value, so at most one of the REDIS and OTEL
            // branches below does anything.
            if (jobManagerDTO.getClusterMetricsType().equals(DomainConstants.METRIC_TYPE.REDIS)) {

                METRICS_REPORTER_EXECUTOR = new ScheduledThreadPoolExecutor(1,
                        new ConnectThreadFactory("METRICS_REPORTER_THREADPOOL"));
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} successfully instantiated MetricsReporter threadpool", instanceId);
                }

                // The reporter's first run is after 5,000 ms and it repeats every 5,000 ms on its
                // own single-thread pool, so it never competes with the job manager services.
                METRICS_REPORTER_EXECUTOR.scheduleAtFixedRate(MetricsReporterProvider.INSTANCE.getInstance(), 5_000, 5_000, TimeUnit.MILLISECONDS);
                LOGGER.info("Instance: {} successfully started MetricsReporter service", instanceId);

            } else {
                LOGGER.info("Instance: {} Timeseries Metrics are not enabled so MetricsReporter will not be instantiated", instanceId);
            }

            if (jobManagerDTO.getClusterMetricsType().equals(DomainConstants.METRIC_TYPE.OTEL)) {
                OpenTelemetryProvider.INSTANCE.getInstance();
                // Builds the host attributes, the start and stop counters and the tracer that
                // incrementOtelCounter relies on.
                initializeOtelMetrics();
            } else {
                LOGGER.info("Instance: {} Prometheus Metrics are not enabled; not registering with OpenTelemetry", instanceId);
            }
        }
    }

    /**
     * Validation happens in stages: properties are mapped to a DTO, Bean Validation annotations
     * are checked, then cross-field rules, then the credentials location. The first failure throws
     * ValidationException and no DTO is returned.
     */
    private JobManagerDTO loadJobManagerConfiguration(String path) throws IOException, ValidationException {

        Properties properties = PropertiesReaderUtils.INSTANCE.loadPropertiesFile(path);
        JobManagerDTO dto = loadJobManagerConfiguration(properties);

        // A fresh validator factory is built on every call; all constraint violations are reported
        // together in one message.
        Set<ConstraintViolation<JobManagerDTO>> errors = Validation.buildDefaultValidatorFactory().getValidator().validate(dto);
        if (errors != null && !errors.isEmpty()) {
            throw new ValidationException(errors.toString());
        }

        // For example, a batch size of 5 with the default capacity of 4 is rejected, because one
        // claim attempt could never take more jobs than the member can hold.
        if (dto.getJobClaimBatchSizePerAttempt() > dto.getJobClaimMaxCapacity()) {
            throw new ValidationException("job.claim.batch.size.per.attempt: " + dto.getJobClaimBatchSizePerAttempt() + " cannot be greater than job.claim.max.capacity: " + dto.getJobClaimMaxCapacity());
        }

        // With the defaults, reap 7,000 minus claim 5,000 is exactly 2,000 and passes; a reap
        // interval of 6,500 would fail.
        if (dto.getJobReapAttemptInterval() - dto.getJobClaimAttemptInterval() < 2_000) {
            throw new ValidationException("job.reap.attempt.interval: " + dto.getJobReapAttemptInterval() + " must be 2s (2000ms) more than job.claim.attempt.interval: " + dto.getJobClaimAttemptInterval());
        }

        // Perform checks on Credentials File and Directory
        String credentialsDirectoryPath = dto.getDatabase().getCredentialsDirectoryPath();
        // The credentials directory has no default: it must be set, must be a valid directory and
        // must contain the job manager's credentials properties file, whose name CredentialsUtils
        // builds.
        if (credentialsDirectoryPath == null || credentialsDirectoryPath.isEmpty()) {
            throw new ValidationException("credentials.dir.path is a required property in " + path);
        } else if (!FileUtils.INSTANCE.isValidDirectory(credentialsDirectoryPath)) {
            throw new ValidationException("Invalid Credentials Directory: " + credentialsDirectoryPath);
        } else {
            String fileName = CredentialsUtils.INSTANCE.createCredentialsFileNameForJobManager();
            if (!FileUtils.INSTANCE.isValidPropertiesFile(credentialsDirectoryPath, fileName)) {
                throw new ValidationException("Invalid Credentials File: " + FileUtils.INSTANCE.createPropertyFileAbsolutePath(credentialsDirectoryPath, fileName));
            }
        }
        return dto;
    }

    /**
     * Maps properties onto a new DTO without validating them. Every key has a default except
     * mail.to, redis.connection.url, credentials.dir.path and the trust and key store paths, which
     * stay null when absent. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public JobManagerDTO loadJobManagerConfiguration(Properties properties) throws IOException, ValidationException {
        JobManagerDTO dto = new JobManagerDTO();
        dto.setClusterName(properties.getProperty("cluster.name", "default"));
        // The member id always comes from the JVM runtime name, never from the properties.
        dto.setClusterMemberId(instanceId);
        dto.setClusterLeaderHeartbeatLeaseRenewalTTL(Integer.parseInt(properties.getProperty("cluster.leader.heartbeat.lease.renewal.ttl", Integer.toString(5_000))));
        dto.setClusterElectionAttemptInterval(Integer.parseInt(properties.getProperty("cluster.election.attempt.interval", Integer.toString(5_000))));
        dto.setClusterMetricsEnabled(Boolean.parseBoolean(properties.getProperty("cluster.metrics.enabled", Boolean.toString(true))));
        String metricType = properties.getProperty("cluster.metrics.type", DomainConstants.METRIC_TYPE.OTEL.toString());
        // Uppercasing with Locale.ROOT lets "otel" or "redis" match the enum regardless of the
        // default locale; an unknown name makes valueOf throw IllegalArgumentException.
        dto.setClusterMetricsType(DomainConstants.METRIC_TYPE.valueOf(metricType.toUpperCase(Locale.ROOT)));
        dto.setPrometheusPort(Integer.parseInt(properties.getProperty("prometheus.port", Integer.toString(19090))));
        dto.setJobManagerServicesEnabled(Boolean.parseBoolean(properties.getProperty("job.manager.services.enabled", Boolean.toString(true))));
        dto.setJobManagerServicesThreadPoolSize(Integer.parseInt(properties.getProperty("job.manager.services.threadpool.size", Integer.toString(2))));
        dto.setJobReapAttemptInterval(Integer.parseInt(properties.getProperty("job.reap.attempt.interval", Integer.toString(7_000))));
        dto.setJobClaimServiceEnabled(Boolean.parseBoolean(properties.getProperty("job.claim.service.enabled", Boolean.toString(true))));
        dto.setJobClaimAttemptInterval(Integer.parseInt(properties.getProperty("job.claim.attempt.interval", Integer.toString(5_000))));
        dto.setJobClaimBatchSizePerAttempt(Integer.parseInt(properties.getProperty("job.claim.batch.size.per.attempt", String.valueOf(4))));
        dto.setJobClaimMaxCapacity(Integer.parseInt(properties.getProperty("job.claim.max.capacity", Integer.toString(4))));
        // Remaining capacity starts full, for example 4 of 4 with the defaults.
        dto.setJobClaimRemainingCapacity(dto.getJobClaimMaxCapacity());
        dto.setJobClaimHeartbeatLeaseRenewalTTL(Integer.parseInt(properties.getProperty("job.claim.heartbeat.lease.renewal.ttl", Integer.toString(10_000))));
        dto.setRestAPIEnabled(Boolean.parseBoolean(properties.getProperty("rest.api.enabled", Boolean.toString(true))));
        dto.setRestAPIPort(Integer.parseInt(properties.getProperty("rest.api.port", Integer.toString(8282))));
        dto.setMailAlertEnabled(Boolean.parseBoolean(properties.getProperty("mail.alert.enabled", Boolean.toString(false))));
        dto.setMailSmtpHost(properties.getProperty("mail.smtp.host", "smtp.gmail.com"));
        dto.setMailSmtpPort(Integer.parseInt(properties.getProperty("mail.smtp.port", Integer.toString(587))));
        dto.setMailSmtpStartTLSEnabled(Boolean.parseBoolean(properties.getProperty("mail.smtp.start.tls.enable", Boolean.toString(true))));
        dto.setMailSmtpStartTLSRequired(Boolean.parseBoolean(properties.getProperty("mail.smtp.start.tls.required", Boolean.toString(false))));
        dto.setMailDebug(Boolean.parseBoolean(properties.getProperty("mail.debug", Boolean.toString(false))));
        dto.setMailTo(properties.getProperty("mail.to"));

        // Database Configuration
        dto.getDatabase().setDatabaseURL(properties.getProperty("redis.connection.url"));
        // The database type is fixed to REDIS whatever the properties say.
        dto.getDatabase().setDatabaseType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
        dto.getDatabase().setCredentialsRotationEventListenerEnabled(Boolean.parseBoolean(properties.getProperty("credentials.rotation.event.listener.enabled", Boolean.toString(false))));
        dto.getDatabase().setCredentialsRotationEventListenerInterval(Integer.parseInt(properties.getProperty("credentials.rotation.event.listener.interval", Integer.toString(60_000))));
        dto.getDatabase().setCredentialsDirectoryPath(properties.getProperty("credentials.dir.path"));
        // The connection options go into the custom configuration map as strings, with defaults
        // applied here, to be read by whatever builds the Redis connections.
        dto.getDatabase().getCustomConfiguration().put("redis.connection.auto.reconnect", properties.getProperty("redis.connection.auto.reconnect", Boolean.toString(true)));
        dto.getDatabase().getCustomConfiguration().put("redis.connection.timeout.duration", properties.getProperty("redis.connection.timeout.duration", Long.toString(5L)));
        dto.getDatabase().getCustomConfiguration().put("redis.connection.suspend.reconnect.on.protocol.failure", properties.getProperty("redis.connection.suspend.reconnect.on.protocol.failure", Boolean.toString(true)));
        dto.getDatabase().getCustomConfiguration().put("redis.connection.sslEnabled", properties.getProperty("redis.connection.sslEnabled", Boolean.toString(false)));
        dto.getDatabase().getCustomConfiguration().put("redis.connection.insecure", properties.getProperty("redis.connection.insecure", Boolean.toString(false)));

        String trustStoreFilePath = properties.getProperty("truststore.file.path");
        // The trust store and key store entries are added only when non-empty, so their absence
        // from the map means none was configured.
        if (trustStoreFilePath != null && !trustStoreFilePath.isEmpty()) {
            dto.getDatabase().getCustomConfiguration().put("truststore.file.path", trustStoreFilePath);
        }
        String keyStore = properties.getProperty("keystore.file.path");
        if (keyStore != null && !keyStore.isEmpty()) {
            dto.getDatabase().getCustomConfiguration().put("keystore.file.path", keyStore);
        }

        return dto;
    }

    /**
     * Catches every Exception because a periodic task that throws is never run again by a
     * ScheduledThreadPoolExecutor. Without this catch, one Redis failure would end leader election
     * on this member for good.
     */
    @Override
    public void run() {
        try {
            clusterLeaderElection();
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed during its JobManager service process");
        }
    }

    public void clusterLeaderElection() {
        // A non-null result is taken to mean this member now holds the leader heartbeat lease;
        // null means another member holds it.
        String isJobManagerClusterLeader = ServiceDao.INSTANCE.createClusterLeaderHeartbeatLeaseOnlyIfNotNull(WHOAMI, instanceId, jobManagerDTO.getClusterLeaderHeartbeatLeaseRenewalTTL());

        if (isJobManagerClusterLeader != null) {

            // The lease is renewed at once and then kept alive by a recurring task whose interval
            // ServiceUtils derives from the same TTL (default 5,000 ms).
            ServiceDao.INSTANCE.renewHeartbeatLease(WHOAMI, "{connect}:cluster:leader:heartbeat", jobManagerDTO.getClusterLeaderHeartbeatLeaseRenewalTTL(), instanceId);
            scheduleRecurringHeartbeatLeaseRenewal("{connect}:cluster:leader:heartbeat", instanceId, ServiceUtils.INSTANCE.getHeartbeatInterval(jobManagerDTO.getClusterLeaderHeartbeatLeaseRenewalTTL()), jobManagerDTO.getClusterLeaderHeartbeatLeaseRenewalTTL());
            setClusterLeader(true);
            LOGGER.info("Instance: {} was successfully elected Redis Connect cluster leader", instanceId);

        } else {
            if (LOGGER.isTraceEnabled()) {
                // Failed attempts are traced only while this member is not leader, so a sitting
                // leader's routine failures stay quiet.
                if (!isClusterLeader()) {
                    LOGGER.trace("Instance: {} unsuccessfully attempted to become Redis Connect cluster leader", instanceId);
                }
            }
        }
    }

    /**
     * Synchronized with the other lifecycle methods, so a new job's claim record, staged-set
     * entry, assignment-stream request and STAGED transition event are all written between one
     * beginTransaction and endTransaction.
     */
    public synchronized void stageNewJob(String jobId, JobClaimDTO jobClaim) {

        ServiceDao.INSTANCE.beginTransaction(WHOAMI);

        // The claim is saved before the job is published to the assignment stream, so the claim
        // record exists by the time the request is posted.
        JobClaimDao.INSTANCE.save(WHOAMI, jobClaim);
        ServiceDao.INSTANCE.addJobToStagedJobsSet(WHOAMI, jobId);
        ServiceDao.INSTANCE.publishJobClaimToAssignmentStream(WHOAMI, jobId, jobClaim.getJobType());
        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, jobId, jobClaim.getJobType(), ConnectorConstants.JOB_CLAIM_TRANSITIONS.STAGED.name(), false);

        ServiceDao.INSTANCE.endTransaction(WHOAMI);

        LOGGER.info("Instance: {} successfully staged JobId: {}. It is now a member of {} and its job claim assignment request will soon be posted to the Stream: {}", instanceId, jobId, "{connect}:cluster:jobs:staged", "{connect}:cluster:stream:jobClaimAssignments");
    }

    /**
     * Returns quietly unless the job is absent from the staged set, present in the stopped set and
     * has a claim whose status is STOPPED. Only then does it move the job from stopped to staged
     * in one transaction and post a fresh assignment request.
     */
    public synchronized void stageStoppedJob(String jobId, String jobType) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} will attempt to stage JobId: {}", instanceId, jobId);
        }

        // Makes staging idempotent: a job staged twice, for instance by a restart and a user
        // request, is posted only once.
        if (ServiceDao.INSTANCE.isJobStaged(WHOAMI, jobId)) {
            LOGGER.info("Instance: {} will not stage JobId: {} since it is already a member of {}", instanceId, jobId, "{connect}:cluster:jobs:staged");
            return;
        }

        if (!ServiceDao.INSTANCE.isJobStopped(WHOAMI, jobId)) {
            LOGGER.info("Instance: {} will not stage JobId: {} since it is not a member of {}", instanceId, jobId, "{connect}:cluster:jobs:stopped");
            return;
        }

        JobClaimDTO jobClaim = JobClaimDao.INSTANCE.getAll(WHOAMI, jobId);
        // Comparing from the constant side means a null status fails the check without throwing.
        if (!ConnectorConstants.JOB_STATUS.STOPPED.name().equals(jobClaim.getJobStatus())) {
            LOGGER.error("Instance: {} will not stage JobId: {} since its status is {}", instanceId, jobId, jobClaim.getJobStatus());
            return;
        }

        // Failures here are logged, the open transaction is discarded and the failure is rethrown
        // to callers such as restartJob.
        try {
            ServiceDao.INSTANCE.beginTransaction(WHOAMI);
            // Removing from stopped and adding to staged in the same transaction keeps the job in
            // exactly one of the two sets.
            ServiceDao.INSTANCE.removeJobFromStoppedJobsSet(WHOAMI, jobId);
            ServiceDao.INSTANCE.addJobToStagedJobsSet(WHOAMI, jobId);

            // Rewrites the claim with the job type passed in by the caller.
            JobClaimDao.INSTANCE.save(WHOAMI, jobId, jobType);

            ServiceDao.INSTANCE.publishJobClaimToAssignmentStream(WHOAMI, jobId, jobType);

            ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STAGED.name(), false);
            ServiceDao.INSTANCE.endTransaction(WHOAMI);
            LOGGER.info("Instance: {} has successfully staged JobId: {}. It is now a member of {} and its job claim assignment request will soon be posted to the Stream: {}", instanceId, jobId, "{connect}:cluster:jobs:staged", "{connect}:cluster:stream:jobClaimAssignments");
        } catch (Exception e) {
            LOGGER.error("Instance: {} failure staging stopped job - JobId: {} [{}]", instanceId, jobId, e);
            ServiceDao.INSTANCE.discardTransaction(WHOAMI);
            // Rethrowing the caught Exception compiles although the method declares no checked
            // exceptions, because Java's precise rethrow knows that the try block can throw only
            // unchecked ones.
            throw e;
        }
    }

    /**
     * Stops a job this member owns and moves it to the stopped set. bypassJobPipelineFromQuiesce
     * goes to the producer's source stop. isRootCausePartitionAlreadyStopped skips the partition
     * lookup and the sibling events. isAlreadyLogged suppresses this job's own STOPPED event.
     * Every failure is logged unless it is an interrupt, and is rethrown as
     * StopJobUnhandledException.
     */
    public void stopJob(String jobId, boolean bypassJobPipelineFromQuiesce, boolean isRootCausePartitionAlreadyStopped, boolean isAlreadyLogged) throws StopJobUnhandledException {

        try {

            long jobClaimRemainingCapacity;
            // Known before the pipeline stops: a stop on the producer's own thread interrupts it,
            // and a Redis call after that fails.
            String jobName;

            // Only the Redis checks and writes run under the monitor; stopping the producer
            // happens after the block, so a slow pipeline shutdown does not block staging,
            // starting or other stops.
            synchronized (this) {

                // Not staged or not owned by this member means there is nothing to stop here, and
                // both cases return without touching Redis state.
                if (!ServiceDao.INSTANCE.isJobStaged(WHOAMI, jobId)) {
                    LOGGER.warn("Instance: {} will not stop JobId: {} since it is not a member of {}", instanceId, jobId, "{connect}:cluster:jobs:staged");
                    return;
                }

                if (!ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, instanceId, jobId)) {
                    LOGGER.error("Instance: {} will not stop JobId: {} since it is not a member of {}", instanceId, jobId, "{connect}:cluster:member:jobs:claimed:" + instanceId);
                    return;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} owns JobId: {} and will attempt to stop it", instanceId, jobId);
                }

                String jobType = JobClaimDao.INSTANCE.getJobType(WHOAMI, jobId);
                // A LOAD job is removed rather than stopped. removeJob synchronizes on the same
                // object, which is allowed because Java monitors are reentrant.
                if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
                    LOGGER.error("Instance: {} attempted to stop JobId: {} but since its a Task will remove instead", instanceId, jobId);
                    removeJob(jobId, bypassJobPipelineFromQuiesce, isRootCausePartitionAlreadyStopped, isAlreadyLogged, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name());
                    return;
                }

                jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
                // The defaults of 1 and 1 describe a job with a single partition, which takes the
                // non-partitioned event path below.
                int partitionId = 1;
                int partitions = 1;

                if (!isRootCausePartitionAlreadyStopped && ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
                    // The partition count comes from the job's stored definition and the partition
                    // id from the job id, so that sibling partitions can be sent STOPPED events.
                    partitions = ServiceUtils.INSTANCE.getPartitions(JobDao.INSTANCE.getAll(WHOAMI, jobName), jobId, jobType);
                    partitionId = ServiceUtils.INSTANCE.getPartitionId(jobId, jobType);
                }

                // The capacity is read before the increment so that the log after the stop can
                // print one more. For example, 2 read here is logged as 3.
                jobClaimRemainingCapacity = jobManagerDTO.getJobClaimRemainingCapacity();
                ServiceDao.INSTANCE.beginTransaction(WHOAMI);
                ServiceDao.INSTANCE.removeJobFromStagedJobsSet(WHOAMI, jobId);
                ServiceDao.INSTANCE.addJobToStoppedJobsSet(WHOAMI, jobId);
                ServiceDao.INSTANCE.removeJobClaimFromClusterMemberSet(WHOAMI, instanceId, jobId);
                ServiceDao.INSTANCE.deleteJobClaimHeartbeatLease(WHOAMI, jobId);
                // The claim is marked STOPPED and its owner reset to UNASSIGNED, which
                // stageStoppedJob later requires.
                JobClaimDao.INSTANCE.save(WHOAMI, jobId, ConnectorConstants.JOB_STATUS.STOPPED.name(), "UNASSIGNED");
                JobManagerDao.INSTANCE.incrementJobClaimRemainingCapacity(WHOAMI, instanceId, jobManagerDTO);

                if (!isRootCausePartitionAlreadyStopped && ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
                    // For example, with 3 partitions and this job as partition 2, partitions 1 and
                    // 3 get STOPPED events with a final argument of true, and partition 2 gets one
                    // with false unless it was already logged.
                    for (int i = 1; i < partitions + 1; i++) {
                        if (i == partitionId) {
                            if (!isAlreadyLogged) {
                                ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, ServiceUtils.INSTANCE.addJobPartitionNamespace(jobName, i), ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name(), ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), false);
                            }
                        } else {
                            ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, ServiceUtils.INSTANCE.addJobPartitionNamespace(jobName, i), ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name(), ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), true);
                        }
                    }
                } else {
                    if (!isAlreadyLogged) {
                        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), false);
                    }
                }
                ServiceDao.INSTANCE.endTransaction(WHOAMI);
            }

            // The stop runs after the Redis transaction has committed, so the cluster already sees
            // the job as stopped even if local teardown fails.
            stopJobProducerAndJobPipeline(jobId, bypassJobPipelineFromQuiesce);

            LOGGER.info("Instance: {} has {} remaining capacity to claim job(s) from its {} max allowable capacity", instanceId, (jobClaimRemainingCapacity + 1), jobManagerDTO.getJobClaimMaxCapacity());
            LOGGER.info("Instance: {} successfully stopped JobId: {} and added it to {}", instanceId, jobId, "{connect}:cluster:jobs:stopped");

            // The stop counter is keyed by the job name, so every partition of a job counts under
            // the same name.
            incrementOtelStopCounter(jobName);
        } catch (Exception e) {
            // Interrupts are expected when a stop runs on the producer's own thread, whose future
            // is cancelled with interruption, so they are wrapped without an error log.
            ServiceDao.INSTANCE.discardTransaction(WHOAMI);
            if (!(e instanceof InterruptedException) && !(e instanceof RedisCommandInterruptedException)) {
                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to stop JobId: " + jobId);
            }
            throw new StopJobUnhandledException(jobId, e, "Failed to stop JobId: " + jobId);
        }
    }

    /**
     * Like stopJob, but the job is deleted instead of moved to the stopped set: its claim is
     * removed, and the caller's transitionEvent is published for this job while sibling partitions
     * get STOPPED. The same staged and ownership guards, lock scope and exception wrapping apply.
     */
    public void removeJob(String jobId, boolean bypassJobPipelineFromQuiesce, boolean isRootCausePartitionAlreadyStopped, boolean isAlreadyLogged, String transitionEvent) throws StopJobUnhandledException {

        try {

            long jobClaimRemainingCapacity;

            synchronized (this) {

                if (!ServiceDao.INSTANCE.isJobStaged(WHOAMI, jobId)) {
                    LOGGER.warn("Instance: {} will not remove JobId: {} since it is not a member of {}", instanceId, jobId, "{connect}:cluster:jobs:staged");
                    return;
                }

                if (!ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, instanceId, jobId)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Instance: {} does not own JobId: {}, therefore will not attempt to remove it", instanceId, jobId);
                    }
                    return;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} owns JobId: {} and will attempt to remove it", instanceId, jobId);
                }

                String jobType = JobClaimDao.INSTANCE.getJobType(WHOAMI, jobId);
                String jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
                int partitionId = 1;
                int partitions = 1;

                // Unlike stopJob, the partition lookup here runs for every job type, not just
                // partitioned streams.
                if (!isRootCausePartitionAlreadyStopped) {
                    partitions = ServiceUtils.INSTANCE.getPartitions(JobDao.INSTANCE.getAll(WHOAMI, jobName), jobId, jobType);
                    partitionId = ServiceUtils.INSTANCE.getPartitionId(jobId, jobType);
                }

                jobClaimRemainingCapacity = jobManagerDTO.getJobClaimRemainingCapacity();
                ServiceDao.INSTANCE.beginTransaction(WHOAMI);
                ServiceDao.INSTANCE.removeJobFromStagedJobsSet(WHOAMI, jobId);
                ServiceDao.INSTANCE.removeJobClaimFromClusterMemberSet(WHOAMI, instanceId, jobId);
                ServiceDao.INSTANCE.deleteJobClaimHeartbeatLease(WHOAMI, jobId);
                // The claim record is deleted outright, so this job cannot be restaged with
                // stageStoppedJob afterwards.
                JobClaimDao.INSTANCE.delete(WHOAMI, jobId);
                JobManagerDao.INSTANCE.incrementJobClaimRemainingCapacity(WHOAMI, instanceId, jobManagerDTO);

                // For example, with 4 partitions and partitionId 1, partition 1 gets the caller's
                // event unless already logged, and partitions 2 to 4 get STOPPED with true. Names
                // are built with the table name taken from the job id.
                if (!isRootCausePartitionAlreadyStopped && partitions != 1) {
                    String schemaAndTableName = ServiceUtils.INSTANCE.getTableNameFromTaskId(jobId);
                    for (int i = 1; i < partitions + 1; i++) {
                        if (i == partitionId) {
                            if (!isAlreadyLogged) {
                                ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, ServiceUtils.INSTANCE.addTaskPartitionNamespace(jobName, schemaAndTableName, i), jobType, transitionEvent, false);
                            }
                        } else {
                            ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, ServiceUtils.INSTANCE.addTaskPartitionNamespace(jobName, schemaAndTableName, i), jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(), true);
                        }
                    }
                } else {
                    if (!isAlreadyLogged) {
                        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, jobId, jobType, transitionEvent, false);
                    }
                }
                ServiceDao.INSTANCE.endTransaction(WHOAMI);
            }

            stopJobProducerAndJobPipeline(jobId, bypassJobPipelineFromQuiesce);
            LOGGER.info("Instance: {} has {} remaining capacity to claim job(s) from its {} max allowable capacity", instanceId, (jobClaimRemainingCapacity + 1), jobManagerDTO.getJobClaimMaxCapacity());
            LOGGER.info("Instance: {} successfully removed JobId: {}", instanceId, jobId);
        } catch (Exception e) {
            ServiceDao.INSTANCE.discardTransaction(WHOAMI);
            if (!(e instanceof InterruptedException) && !(e instanceof RedisCommandInterruptedException)) {
                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to remove JobId: " + jobId);
            }
            throw new StopJobUnhandledException(jobId, e, "Failed to remove JobId: " + jobId);
        }
    }

    /**
     * Stops a job this member owns and then restages it so that any member can claim it again.
     * With isMigration, this member is first blacklisted from the job so that another member takes
     * it. Only the owner proceeds, and only if the job is still staged.
     */
    public void restartJob(String jobId, boolean isMigration) throws Exception {

        try {

            long jobClaimRemainingCapacity;

            synchronized (this) {

                if (!ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, instanceId, jobId)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Instance: {} does not own JobId: {}, therefore will not attempt to migrate/restart it", instanceId, jobId);
                    }
                    return;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} owns JobId: {} and will attempt to migrate/restart it", instanceId, jobId);
                }

                if (!ServiceDao.INSTANCE.isJobStaged(WHOAMI, jobId)) {
                    LOGGER.info("Instance: {} will not stop JobId: {} since it is not a member of {}", instanceId, jobId, "{connect}:cluster:jobs:staged");
                    return;
                }

                jobClaimRemainingCapacity = jobManagerDTO.getJobClaimRemainingCapacity();

                // The same writes as stopJob's transaction, without transition events, and with
                // the optional blacklist entry added in the same transaction.
                JobManagerDao.INSTANCE.beginTransaction(WHOAMI);
                ServiceDao.INSTANCE.removeJobFromStagedJobsSet(WHOAMI, jobId);
                ServiceDao.INSTANCE.addJobToStoppedJobsSet(WHOAMI, jobId);
                ServiceDao.INSTANCE.removeJobClaimFromClusterMemberSet(WHOAMI, instanceId, jobId);
                ServiceDao.INSTANCE.deleteJobClaimHeartbeatLease(WHOAMI, jobId);

                JobClaimDao.INSTANCE.save(WHOAMI, jobId, ConnectorConstants.JOB_STATUS.STOPPED.name(), "UNASSIGNED");

                if (isMigration) {
                    ServiceDao.INSTANCE.addClusterMemberToJobBlacklist(WHOAMI, jobId, instanceId);
                }

                JobManagerDao.INSTANCE.incrementJobClaimRemainingCapacity(WHOAMI, instanceId, jobManagerDTO);
                JobManagerDao.INSTANCE.endTransaction(WHOAMI);
            }

            // The pipeline is always stopped with quiesce, never bypassed, during a migration or
            // restart.
            stopJobProducerAndJobPipeline(jobId, false);

            if (isMigration) {
                LOGGER.info("Instance: {} was added to {} making it ineligible to claim JobId: {}", instanceId, jobId + ":blacklist", jobId);
            }

            LOGGER.info("Instance: {} has {} remaining capacity to claim job(s) from its {} max allowable capacity", instanceId, (jobClaimRemainingCapacity + 1), jobManagerDTO.getJobClaimMaxCapacity());
            LOGGER.info("Instance: {} successfully stopped JobId: {} as part of a migration/restart process and added it to {}", instanceId, jobId, "{connect}:cluster:jobs:stopped");

            String jobType = JobClaimDao.INSTANCE.getJobType(WHOAMI, jobId);

            // Only the leader stages directly. Any other member publishes a STAGED transition
            // event with true as the final argument to the assignment stream instead of touching
            // the staged set itself.
            if (isClusterLeader()) {
                // Runs after the lock was released, so the job's producer is already gone when it
                // re-enters the staged set; any failure here is wrapped by the catch below.
                stageStoppedJob(jobId, jobType);
            } else {
                LOGGER.info("Instance: {} is not the cluster leader therefore cannot stage JobId: {} as part of its migration/restart process. It will publish the stage command to {}", instanceId, jobId, "{connect}:cluster:stream:jobClaimAssignments");
                ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, instanceId, jobId, jobType, ConnectorConstants.JOB_CLAIM_TRANSITIONS.STAGED.name(), true);
            }

        } catch (Exception e) {
            JobManagerDao.INSTANCE.discardTransaction(WHOAMI);
            if (!(e instanceof InterruptedException) && !(e instanceof RedisCommandInterruptedException)) {
                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to restart JobId: " + jobId);
            }
            throw new StopJobUnhandledException(jobId, e, "Failed to restart JobId: " + jobId);
        }
    }

    /**
     * Tears down local runtime state for a job in a fixed order: close the source connection, stop
     * the pipeline, drop the producer, cancel and drop its future, then cancel and drop its
     * heartbeat. Returns false without doing anything when neither producer map knows the job.
     * Cancellation errors are logged and cleanup continues.
     */
    public boolean stopJobProducerAndJobPipeline(String jobId, boolean bypassJobPipelineFromQuiesce) throws Exception {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} will attempt to stop replication pipeline for JobId: {}", instanceId, jobId);
        }

        if (!isJobProducerStarted(jobId)) {
            LOGGER.warn("Instance: {} bypassed stopping JobId: {} replication pipeline since it was already stopped. If this does not resolve after a few iterations, manual analysis is recommended", instanceId, jobId);
            return false;
        }

        JobProducer jobProducer = jobProducers.get(jobId);
        jobProducer.stopSourceConnection(bypassJobPipelineFromQuiesce);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} successfully stopped source connection for JobId: {}", instanceId, jobId);
        }

        // Assumes every registered producer is a BaseJobProducer, since only that type exposes its
        // pipeline here.
        JobPipeline jobPipeline = ((BaseJobProducer) jobProducer).getJobPipeline();
        if (jobPipeline != null) {
            jobPipeline.stop(true);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Instance: {} successfully stopped replication pipeline for JobId: {}", instanceId, jobId);
            }
        } else {
            LOGGER.warn("Instance: {} could not stop replication pipeline, since it was already null, for JobId: {}", instanceId, jobId);
        }

        if (jobProducers.remove(jobId) != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Instance: {} successfully removed entry from its source connector local cache for JobId: {}", instanceId, jobId);
            }
        } else {
            LOGGER.warn("Instance: {} could not remove entry from its source connector local cache for JobId: {}", instanceId, jobId);
        }

        Future<?> jobProducerFuture = jobProducerFutures.get(jobId);

        if (jobProducerFuture != null) {
            try {
                // Cancelling with true interrupts the producer thread if it is still running;
                // cancel returns false when the task already finished or was cancelled.
                boolean isCancelled = jobProducerFuture.cancel(true);
                if (isCancelled) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Instance: {} successfully cancelled source connector executor thread future for JobId: {}", instanceId, jobId);
                    }
                } else {
                    LOGGER.warn("Instance: {} could not cancel source connector executor thread future for JobId: {}", instanceId, jobId);
                }
            } catch (Exception e) {
                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to cancel source connector executor thread future");
            }

            if (jobProducerFutures.remove(jobId) != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} successfully removed entry from its source connector executor thread futures local cache for JobId: {}", instanceId, jobId);
                }
            } else {
                LOGGER.warn("Instance: {} could not remove entry from its source connector executor thread futures local cache for JobId: {}", instanceId, jobId);
            }
        } else {
            LOGGER.warn("Instance: {} did not find entry in its source connector executor thread futures local cache during stop process for JobId: {}", instanceId, jobId);
        }

        // The heartbeat entry is found only if it was scheduled under the same key that
        // ServiceUtils builds from this job id.
        Future<?> heartbeatFuture = heartbeatFutures.get(ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId));

        if (heartbeatFuture != null) {
            try {
                // Cancelling the heartbeat stops lease renewal locally, and the removal policy set
                // in init drops the task from the pool queue.
                boolean isCancelled = heartbeatFuture.cancel(true);
                if (isCancelled) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Instance: {} successfully cancelled heartbeat for JobId: {}", instanceId, jobId);
                    }
                } else {
                    LOGGER.warn("Instance: {} could not cancel heartbeat for JobId: {}", instanceId, jobId);
                }
            } catch (Exception e) {
                ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to cancel heartbeatFuture");
            }

            if (heartbeatFutures.remove(ServiceUtils.INSTANCE.createJobClaimerHeartbeatKey(jobId)) != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} successfully removed heartbeat future from its local cache for JobId: {} ", instanceId, jobId);
                }
            } else {
                LOGGER.warn("Instance: {} could not remove heartbeat future from its local cache for JobId: {}", instanceId, jobId);
            }
        } else {
            LOGGER.warn("Instance: {} did not find heartbeat future during stop process for JobId: {}", instanceId, jobId);
        }

        LOGGER.info("Instance: {} successfully stopped replication pipeline for JobId: {}", instanceId, jobId);
        return true;
    }

    /**
     * Staged claims come first, then stopped ones; each job costs one Redis read, so the call
     * grows with the number of jobs.
     */
    public List<JobClaimDTO> stagedAndStoppedJobsList() {
        List<JobClaimDTO> jobMetadataList = new ArrayList<>();
        addStagedJobsToList(jobMetadataList);
        addStoppedJobsToList(jobMetadataList);
        return jobMetadataList;
    }

    public List<JobClaimDTO> stagedJobsList() {
        List<JobClaimDTO> jobClaimList = new ArrayList<>();
        addStagedJobsToList(jobClaimList);
        return jobClaimList;
    }

    public List<JobClaimDTO> stoppedJobsList() {
        List<JobClaimDTO> jobClaimList = new ArrayList<>();
        addStoppedJobsToList(jobClaimList);
        return jobClaimList;
    }

    /**
     * A null or empty set adds nothing, leaving the caller's list unchanged.
     */
    private void addStagedJobsToList(List<JobClaimDTO> jobClaimList) {
        Set<String> stagedJobs = ServiceDao.INSTANCE.getStagedJobs(WHOAMI);

        if (stagedJobs != null && stagedJobs.size() > 0) {
            for (String stagedJobId : stagedJobs) {
                jobClaimList.add(JobClaimDao.INSTANCE.getAll(WHOAMI, stagedJobId));
            }
        }
    }

    private void addStoppedJobsToList(List<JobClaimDTO> jobClaimList) {
        Set<String> stoppedJobs = ServiceDao.INSTANCE.getStoppedJobs(WHOAMI);
        if (stoppedJobs != null && stoppedJobs.size() > 0) {
            for (String stoppedJobId : stoppedJobs) {
                jobClaimList.add(JobClaimDao.INSTANCE.getAll(WHOAMI, stoppedJobId));
            }
        }
    }

    /**
     * Runs a HeartBeatManager for the key immediately and then every publishInterval ms, renewing
     * with lease as the TTL. The future is stored under the key so that it can be cancelled later.
     */
    public void scheduleRecurringHeartbeatLeaseRenewal(String key, String value, long publishInterval, long lease) {
        ScheduledFuture heartbeatFuture = JOB_MANAGER_SERVICES_EXECUTOR.scheduleAtFixedRate(new HeartBeatManager(instanceId, key, value, lease), 0, publishInterval, TimeUnit.MILLISECONDS);
        heartbeatFutures.put(key, heartbeatFuture);
    }

    /**
     * Synchronized so that registration is atomic with respect to isJobProducerStarted and the
     * lifecycle methods. The source connection opens first, so if it throws nothing is submitted
     * or recorded. The future is stored before the producer.
     */
    public synchronized void startJobProducer(JobProducer jobProducer, String jobId) throws Exception {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} will attempt to initialize the source connection for JobId: {}", instanceId, jobId);
        }

        jobProducer.startSourceConnection();
        // Executors.callable wraps the producer so that the pool returns a Future that can later
        // be cancelled.
        Future<?> jobProducerFuture = JOB_PRODUCER_EXECUTOR.submit(Executors.callable(jobProducer));
        jobProducerFutures.put(jobId, jobProducerFuture);
        jobProducers.put(jobId, jobProducer);
    }

    /**
     * Counts a job as started if either map has it, so a half-registered or half-removed job still
     * triggers the cleanup in stopJobProducerAndJobPipeline.
     */
    public synchronized boolean isJobProducerStarted(String jobId) {
        if (jobProducerFutures.containsKey(jobId)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Instance: {} - jobProducerFutures contains {}", instanceId, jobId);
            }
            return true;
        } else if (jobProducers.containsKey(jobId)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Instance: {} - jobProducers contains {}", instanceId, jobId);
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Instance: {} - A jobProducer for {} could not be found", instanceId, jobId);
            }
            return false;
        }
    }

    public JobProducer getJobProducer(String jobId) {
        return jobProducers.get(jobId);
    }

    /**
     * Reverse lookup from a producer future to its producer by scanning the futures map with
     * equals, which is linear in the number of running jobs; a future not in the map yields null.
     */
    public JobProducer getJobProducer(Future<?> future) {
        if (!jobProducerFutures.containsValue(future)) {
            return null;
        }
        Map.Entry<String, Future<?>> futureEntry = jobProducerFutures.entrySet()
                .stream()
                .filter(e -> e.getValue().equals(future))
                .findFirst()
                .get();

        return getJobProducer(futureEntry.getKey());
    }

    public DomainConstants.METRIC_TYPE getMetricsType() {
        return jobManagerDTO.getClusterMetricsType();
    }

    /**
     * Prepares the OTEL instruments: base attributes holding a host identifier, start and stop
     * counters from the com.redis.connect meter, and a tracer tagged with the build revision when
     * it can be read.
     */
    protected void initializeOtelMetrics() {

        attributes = AttributesMap.create(2L, 64);

        //add host identifier
        try {
            // Host preference is the canonical host name, then the plain host name, then the IP
            // address. If the lookup throws, the cluster member id is used instead.
            InetAddress localHost = InetAddress.getLocalHost();

            //try other methods, if getCanonicalHostName failed
            if(!localHost.getCanonicalHostName().isEmpty()) {
                ((AttributesMap)attributes).put(OpenTelemetryProvider.hostTypeKey, localHost.getCanonicalHostName());
            }
            else if(!localHost.getHostName().isEmpty()) {
                ((AttributesMap)attributes).put(OpenTelemetryProvider.hostTypeKey, localHost.getHostName());
            }
            else if(!((AttributesMap)attributes).containsKey(OpenTelemetryProvider.hostTypeKey)) {
                ((AttributesMap)attributes).put(OpenTelemetryProvider.hostTypeKey, localHost.getHostAddress());
            }

        } catch(Exception e) {
            // The fallback is applied only if no host value was stored before the failure.
            if (!((AttributesMap)attributes).containsKey(OpenTelemetryProvider.hostTypeKey)) {
                ((AttributesMap)attributes).put(OpenTelemetryProvider.hostTypeKey, getJobManagerDTO().getClusterMemberId());
            }
        }
        Meter telemetryMeter = OpenTelemetryProvider.INSTANCE.getInstance().getMeter("com.redis.connect");

        // The counters are named by the operation tags from OpenTelemetryProvider and are built
        // once per JobManager.
        jobStarts = telemetryMeter
                .counterBuilder(OpenTelemetryProvider.Operation.JOB_START.tag())
                .build();

        jobStops = telemetryMeter
                .counterBuilder(OpenTelemetryProvider.Operation.JOB_STOP.tag())
                .build();

        try {
            // The revision read from the POM properties becomes the tracer's instrumentation
            // version; if the read fails with IOException, an unversioned tracer is used.
            String revision = (String) PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision");
            telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect", revision);
        } catch (IOException ioe) {
            LOGGER.warn("JobMonagaer initialization encountered exception getting revision property  - not using");
            telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect");
        }
    }

    protected void incrementOtelCounter(String jobId, LongCounter counter) {
        // The counters exist only when OTEL metrics were initialised.
        if (counter == null) {
            return;
        }
        // Each increment gets its own SERVER-kind span named after the id, and the span is current
        // while the counter is added to.
        Span metricSpan = telemetryTracer
                .spanBuilder(jobId)
                .setSpanKind(SpanKind.SERVER)
                .startSpan();
        Context metricContext = Context.current().with(metricSpan);
        // Copies the base attributes so that the per-job value does not leak into the shared map
        // used by later increments.
        Attributes attrs = (Attributes) ((AttributesMap)attributes).clone();

        ((AttributesMap)attrs).put(OpenTelemetryProvider.jobTypeKey, jobId);

        // Try-with-resources restores the previous context on exit, and the finally block ends the
        // span even if add throws.
        try (Scope scope = metricContext.makeCurrent()) {
            counter.add(1, attrs);
        } finally {
            metricSpan.end();
        }
    }

    /**
     * Adds one to the start counter, with the id as the job attribute; it does nothing unless OTEL
     * metrics were initialised.
     */
    public void incrementOtelStartCounter(String jobId) {
        incrementOtelCounter(jobId, jobStarts);
    }

    /**
     * stopJob calls this with the job name, so all of a job's partitions share one series.
     */
    public void incrementOtelStopCounter(String jobId) {
        incrementOtelCounter(jobId, jobStops);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public long getServiceStartDelay() {
        // The 10,000 ms delay applied before the first leader-election and reaper runs.
        return serviceStartDelay;
    }

    public ScheduledThreadPoolExecutor getJOB_MANAGER_SERVICES_EXECUTOR() {
        // The shared pool on which heartbeat renewals are also scheduled.
        return JOB_MANAGER_SERVICES_EXECUTOR;
    }

    public JobProducerThreadPoolExecutor getJOB_PRODUCER_EXECUTOR() {
        // Null when the claim service is disabled.
        return JOB_PRODUCER_EXECUTOR;
    }

    public ScheduledThreadPoolExecutor getMETRICS_REPORTER_EXECUTOR() {
        // Null unless cluster metrics are enabled with the REDIS type.
        return METRICS_REPORTER_EXECUTOR;
    }

    public ScheduledThreadPoolExecutor getPROMETHEUS_REPORTER_EXECUTOR() {
        return PROMETHEUS_REPORTER_EXECUTOR;
    }

    public Map<String, ScheduledFuture> getHeartbeatFutures() {
        // Returns the live map itself, so callers see and affect the same entries this class
        // cancels and removes.
        return heartbeatFutures;
    }

    public Map<String, Future<?>> getJobProducerFutures() {
        // The live futures map; changes made through it bypass the pairing with jobProducers that
        // startJobProducer and the stop path keep.
        return jobProducerFutures;
    }

    public Map<String, JobProducer> getJobProducers() {
        return jobProducers;
    }

    public JobManagerDTO getJobManagerDTO() {
        // The DTO whose remaining capacity the DAO updates, so its figures change while jobs start
        // and stop.
        return jobManagerDTO;
    }

    public Tracer getTelemetryTracer() {
        return telemetryTracer;
    }

    public LongCounter getJobStarts() {
        return jobStarts;
    }

    public LongCounter getJobStops() {
        return jobStops;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public boolean isClusterLeader() {
        // Becomes true after this member wins an election, and restartJob reads it to pick the
        // staging path.
        return clusterLeader;
    }

    public boolean isJobManagementServicesEnabled() {
        // Read and written only through this getter and its setter in this class; init goes by the
        // DTO's own services flag instead.
        return jobManagementServicesEnabled;
    }

    public void setJOB_MANAGER_SERVICES_EXECUTOR(ScheduledThreadPoolExecutor JOB_MANAGER_SERVICES_EXECUTOR) {
        // Replacing the pool after init leaves tasks already scheduled running on the old pool,
        // while later heartbeats go to the new one.
        this.JOB_MANAGER_SERVICES_EXECUTOR = JOB_MANAGER_SERVICES_EXECUTOR;
    }

    public void setJOB_PRODUCER_EXECUTOR(JobProducerThreadPoolExecutor JOB_PRODUCER_EXECUTOR) {
        this.JOB_PRODUCER_EXECUTOR = JOB_PRODUCER_EXECUTOR;
    }

    public void setMETRICS_REPORTER_EXECUTOR(ScheduledThreadPoolExecutor METRICS_REPORTER_EXECUTOR) {
        this.METRICS_REPORTER_EXECUTOR = METRICS_REPORTER_EXECUTOR;
    }

    public void setPROMETHEUS_REPORTER_EXECUTOR(ScheduledThreadPoolExecutor PROMETHEUS_REPORTER_EXECUTOR) {
        this.PROMETHEUS_REPORTER_EXECUTOR = PROMETHEUS_REPORTER_EXECUTOR;
    }

    public void setHeartbeatFutures(Map<String, ScheduledFuture> heartbeatFutures) {
        // The replacement map is used from scheduler and lifecycle threads, so it needs the same
        // concurrent behaviour as the ConcurrentHashMap it replaces.
        this.heartbeatFutures = heartbeatFutures;
    }

    public void setJobProducerFutures(Map<String, Future<?>> jobProducerFutures) {
        // Stop changes this map outside the monitor, so a replacement must tolerate concurrent
        // access.
        this.jobProducerFutures = jobProducerFutures;
    }

    public void setJobProducers(Map<String, JobProducer> jobProducers) {
        // Must stay paired with the futures map, since isJobProducerStarted and the stop path
        // consult both.
        this.jobProducers = jobProducers;
    }

    public void setJobManagerDTO(JobManagerDTO jobManagerDTO) {
        // init assigns this field too, so a DTO set before init is overwritten there.
        this.jobManagerDTO = jobManagerDTO;
    }

    public void setTelemetryTracer(Tracer telemetryTracer) {
        this.telemetryTracer = telemetryTracer;
    }

    public void setJobStarts(LongCounter jobStarts) {
        // A null counter turns start increments into no-ops.
        this.jobStarts = jobStarts;
    }

    public void setJobStops(LongCounter jobStops) {
        this.jobStops = jobStops;
    }

    public void setAttributes(Attributes attributes) {
        // incrementOtelCounter casts these attributes to AttributesMap, so a replacement must be
        // of that type.
        this.attributes = attributes;
    }

    public void setClusterLeader(boolean clusterLeader) {
        // Updated by clusterLeaderElection when this member wins an election.
        this.clusterLeader = clusterLeader;
    }

    public void setJobManagementServicesEnabled(boolean jobManagementServicesEnabled) {
        this.jobManagementServicesEnabled = jobManagementServicesEnabled;
    }
}
