/*
 * Carries the settings of one job manager cluster member: its cluster identity, leader-election
 * timing, metrics export, the background services that reap and claim jobs, the REST API, mail
 * alerts and a nested database connection. Setters fill the fields and getters read them back. The
 * Jakarta Bean Validation annotations take effect only when a validator is run over the object.
 * The public string constants are dotted property keys for these settings, and no code in this
 * class reads them. getDatabase lazily creates the nested DatabaseDTO and stamps it as a
 * job-manager connection on every read, and toString goes through getDatabase, so even printing
 * the object can create that DatabaseDTO.
 */
package com.redis.connect.dto;

import com.redis.connect.constants.DomainConstants;
import com.redis.connect.utils.CredentialsUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

public class JobManagerDTO {
    public static final String CLUSTER_NAME = "cluster.name";
    public static final String CLUSTER_LEADER_HEARTBEAT_LEASE_RENEWAL_TTL = "cluster.leader.heartbeat.lease.renewal.ttl";
    public static final String CLUSTER_ELECTION_ATTEMPT_INTERVAL = "cluster.election.attempt.interval";
    public static final String CLUSTER_METRICS_ENABLED = "cluster.metrics.enabled";
    public static final String CLUSTER_METRICS_TYPE = "cluster.metrics.type";

    public static final String PROMETHEUS_PORT = "prometheus.port";
    /**
     * Unlike the dotted keys around them, these two hold literal values: a fixed service name and
     * a dotted name prefix.
     */
    public static final String OTEL_SERVICE_NAME = "RedisConnectMetricExporter";
    public static final String OTEL_METRICS_ = "com.redis.connect";


    /**
     * Keys for the job services; the matching fields below carry the range checks, not these
     * strings.
     */
    public static final String JOB_MANAGER_SERVICES_ENABLED = "job.manager.services.enabled";
    public static final String JOB_MANAGER_SERVICES_THREADPOOL_SIZE = "job.manager.services.threadpool.size";

    public static final String JOB_REAP_ATTEMPT_INTERVAL = "job.reap.attempt.interval";

    public static final String JOB_CLAIM_SERVICE_ENABLED = "job.claim.service.enabled";
    public static final String JOB_CLAIM_ATTEMPT_INTERVAL = "job.claim.attempt.interval";
    public static final String JOB_CLAIM_BATCH_SIZE_PER_ATTEMPT = "job.claim.batch.size.per.attempt";

    public static final String JOB_CLAIM_MAX_CAPACITY = "job.claim.max.capacity";
    public static final String JOB_CLAIM_HEARTBEAT_LEASE_RENEWAL_TTL = "job.claim.heartbeat.lease.renewal.ttl";


    public static final String CREDENTIALS_DIRECTORY_PATH = "credentials.dir.path";
    public static final String CREDENTIALS_ROTATION_EVENT_LISTENER_INTERVAL = "credentials.rotation.event.listener.interval";
    public static final String CREDENTIALS_ROTATION_EVENT_LISTENER_ENABLED = "credentials.rotation.event.listener.enabled";

    public static final String REST_API_ENABLED = "rest.api.enabled";
    public static final String REST_API_PORT = "rest.api.port";


    /**
     * Keys for mail alerting; MAIL_SMTP_STARTTLS_ENABLED maps to the key text
     * "mail.smtp.start.tls.enable", singular "enable".
     */
    public  static final String MAIL_ALERT_ENABLED = "mail.alert.enabled";
    public static final String MAIL_SMTP_HOST = "mail.smtp.host";
    public static final String MAIL_SMTP_PORT = "mail.smtp.port";
    public static final String MAIL_SMTP_STARTTLS_ENABLED = "mail.smtp.start.tls.enable";
    public static final String MAIL_SMTP_STARTTLS_REQUIRED = "mail.smtp.start.tls.required";
    public static final String MAIL_DEBUG = "mail.debug";

    public static final String MAIL_TO = "mail.to";

    @NotEmpty
    @Pattern(
            regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
            message = "must not be blank and must not contain special characters " +
                    "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
    private String clusterName;

    @NotEmpty
    private String clusterMemberId;

    private boolean cliOnlyEnabled;

    /**
     * An int field starts at 0, so if this TTL is never set the object fails validation instead of
     * carrying a zero TTL.
     */
    @Min(value = 1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private int clusterLeaderHeartbeatLeaseRenewalTTL;

    private boolean clusterMetricsEnabled;
    /**
     * Starts as null unless set; no constraint is placed on it.
     */
    private DomainConstants.METRIC_TYPE clusterMetricsType;
    @PositiveOrZero private int prometheusPort;
    @Min(value = 1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private int clusterElectionAttemptInterval;

    private boolean jobManagerServicesEnabled;
    @Max(value = 3)
    @Min(value = 1, message = "1 thread is enough for non-production however use at least 2 for production")
    private int jobManagerServicesThreadPoolSize;

    @Min(value = 1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private int jobReapAttemptInterval;

    private boolean jobClaimServiceEnabled;
    @Min(value = 1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private int jobClaimAttemptInterval;
    @Min(value = 1, message = "if you want to disable the JobClaimer on this cluster member set job.claim.service.enabled=false")
    private long jobClaimBatchSizePerAttempt;
    @Min(value = 1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private int jobClaimHeartbeatLeaseRenewalTTL;
    @Min(value = 1, message = "if you want to disable the JobClaimer on this cluster member set job.claim.service.enabled=false")
    private int jobClaimMaxCapacity;
    /**
     * May fall to 0 but not below; unlike jobClaimMaxCapacity it has no floor of 1.
     */
    @PositiveOrZero private long jobClaimRemainingCapacity;

    private boolean restAPIEnabled;
    @PositiveOrZero private int restAPIPort;

    @Valid
    private DatabaseDTO database;

    private boolean mailAlertEnabled;
    /**
     * The constraint has no group, so a non-empty host is required whenever the object is
     * validated, whatever mailAlertEnabled holds.
     */
    @NotEmpty private String mailSmtpHost;
    @PositiveOrZero private int mailSmtpPort;
    private boolean mailSmtpStartTLSEnabled;
    private boolean mailSmtpStartTLSRequired;
    private boolean mailDebug;

    @Size(min = 1, message = "at least one mail-to address must be provided")
    @Email.List({})
    private String mailTo;


    /**
     * Creates an empty DatabaseDTO on first use and, on every call, overwrites its connection type
     * with JOB_MANAGER, so callers never get null and a DatabaseDTO given to setDatabase reads
     * back with that type whatever it held before.
     */
    public DatabaseDTO getDatabase() {
        if (database == null) {
            database = new DatabaseDTO();
        }
        database.setConnectionType(CredentialsUtils.CONNECTION_TYPE.JOB_MANAGER.name());
        return database;
    }




    @Override
    public String toString() {
        // Labels mailAlertEnabled as emailAlertEnabled and mailTo as "to". The nested database
        // text comes from getDatabase, so calling toString on a fresh object creates and stamps a
        // DatabaseDTO as a side effect.
        return "JobManager { " +
                "clusterName=" + clusterName +
                ", clusterMemberId=" + clusterMemberId +
                ", cliOnlyEnabled=" + cliOnlyEnabled +
                ", clusterLeaderHeartbeatLeaseRenewalTTL=" + clusterLeaderHeartbeatLeaseRenewalTTL +
                ", clusterMetricsEnabled=" + clusterMetricsEnabled +
                ", clusterMetricsType=" + clusterMetricsType +
                ", clusterElectionAttemptInterval=" + clusterElectionAttemptInterval +
                ", jobManagerServicesEnabled=" + jobManagerServicesEnabled +
                ", jobManagerServicesThreadPoolSize=" + jobManagerServicesThreadPoolSize +
                ", jobReapAttemptInterval=" + jobReapAttemptInterval +
                ", jobClaimServiceEnabled=" + jobClaimServiceEnabled +
                ", jobClaimAttemptInterval=" + jobClaimAttemptInterval +
                ", jobClaimBatchSizePerAttempt=" + jobClaimBatchSizePerAttempt +
                ", jobClaimHeartbeatLeaseRenewalTTL=" + jobClaimHeartbeatLeaseRenewalTTL +
                ", jobClaimMaxCapacity=" + jobClaimMaxCapacity +
                ", jobClaimRemainingCapacity=" + jobClaimRemainingCapacity +
                ", restAPIEnabled=" + restAPIEnabled +
                ", restAPIPort=" + restAPIPort +
                ", emailAlertEnabled=" + mailAlertEnabled +
                ", mailSmtpHost=" + mailSmtpHost +
                ", mailSmtpPort=" + mailSmtpPort +
                ", mailSmtpStartTLSEnabled=" + mailSmtpStartTLSEnabled +
                ", mailSmtpStartTLSRequired=" + mailSmtpStartTLSRequired +
                ", to=" + mailTo +
                ", mailDebug=" + mailDebug +
                ", " + getDatabase().toString() +
                " }";
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterMemberId() {
        return clusterMemberId;
    }

    public boolean isCliOnlyEnabled() {
        return cliOnlyEnabled;
    }

    /**
     * Returns the raw int; a value read before validation runs may be 0 or below the 1000 floor.
     */
    public int getClusterLeaderHeartbeatLeaseRenewalTTL() {
        return clusterLeaderHeartbeatLeaseRenewalTTL;
    }

    public boolean isClusterMetricsEnabled() {
        return clusterMetricsEnabled;
    }

    public DomainConstants.METRIC_TYPE getClusterMetricsType() {
        return clusterMetricsType;
    }

    public int getPrometheusPort() {
        return prometheusPort;
    }

    public int getClusterElectionAttemptInterval() {
        return clusterElectionAttemptInterval;
    }

    public boolean isJobManagerServicesEnabled() {
        return jobManagerServicesEnabled;
    }

    /**
     * Returns whatever was stored; a value outside 1–3 can be read here if no validator has run.
     */
    public int getJobManagerServicesThreadPoolSize() {
        return jobManagerServicesThreadPoolSize;
    }

    public int getJobReapAttemptInterval() {
        return jobReapAttemptInterval;
    }

    public boolean isJobClaimServiceEnabled() {
        return jobClaimServiceEnabled;
    }

    public int getJobClaimAttemptInterval() {
        return jobClaimAttemptInterval;
    }

    public long getJobClaimBatchSizePerAttempt() {
        return jobClaimBatchSizePerAttempt;
    }

    public int getJobClaimHeartbeatLeaseRenewalTTL() {
        return jobClaimHeartbeatLeaseRenewalTTL;
    }

    public int getJobClaimMaxCapacity() {
        return jobClaimMaxCapacity;
    }

    /**
     * Nothing in this class changes remaining capacity except its setter, so it does not move with
     * jobClaimMaxCapacity.
     */
    public long getJobClaimRemainingCapacity() {
        return jobClaimRemainingCapacity;
    }

    public boolean isRestAPIEnabled() {
        return restAPIEnabled;
    }

    public int getRestAPIPort() {
        return restAPIPort;
    }

    public boolean isMailAlertEnabled() {
        return mailAlertEnabled;
    }

    public String getMailSmtpHost() {
        return mailSmtpHost;
    }

    public int getMailSmtpPort() {
        return mailSmtpPort;
    }

    public boolean isMailSmtpStartTLSEnabled() {
        return mailSmtpStartTLSEnabled;
    }

    public boolean isMailSmtpStartTLSRequired() {
        return mailSmtpStartTLSRequired;
    }

    public boolean isMailDebug() {
        return mailDebug;
    }

    public String getMailTo() {
        return mailTo;
    }

    /**
     * Each setter stores its argument as given and checks none of the field's annotations, so an
     * out-of-range value is caught only when a validator later runs.
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setClusterMemberId(String clusterMemberId) {
        this.clusterMemberId = clusterMemberId;
    }

    public void setCliOnlyEnabled(boolean cliOnlyEnabled) {
        this.cliOnlyEnabled = cliOnlyEnabled;
    }

    public void setClusterLeaderHeartbeatLeaseRenewalTTL(int clusterLeaderHeartbeatLeaseRenewalTTL) {
        this.clusterLeaderHeartbeatLeaseRenewalTTL = clusterLeaderHeartbeatLeaseRenewalTTL;
    }

    public void setClusterMetricsEnabled(boolean clusterMetricsEnabled) {
        this.clusterMetricsEnabled = clusterMetricsEnabled;
    }

    public void setClusterMetricsType(DomainConstants.METRIC_TYPE clusterMetricsType) {
        this.clusterMetricsType = clusterMetricsType;
    }

    public void setPrometheusPort(int prometheusPort) {
        this.prometheusPort = prometheusPort;
    }

    public void setClusterElectionAttemptInterval(int clusterElectionAttemptInterval) {
        this.clusterElectionAttemptInterval = clusterElectionAttemptInterval;
    }

    public void setJobManagerServicesEnabled(boolean jobManagerServicesEnabled) {
        this.jobManagerServicesEnabled = jobManagerServicesEnabled;
    }

    public void setJobManagerServicesThreadPoolSize(int jobManagerServicesThreadPoolSize) {
        this.jobManagerServicesThreadPoolSize = jobManagerServicesThreadPoolSize;
    }

    public void setJobReapAttemptInterval(int jobReapAttemptInterval) {
        this.jobReapAttemptInterval = jobReapAttemptInterval;
    }

    public void setJobClaimServiceEnabled(boolean jobClaimServiceEnabled) {
        this.jobClaimServiceEnabled = jobClaimServiceEnabled;
    }

    public void setJobClaimAttemptInterval(int jobClaimAttemptInterval) {
        this.jobClaimAttemptInterval = jobClaimAttemptInterval;
    }

    public void setJobClaimBatchSizePerAttempt(long jobClaimBatchSizePerAttempt) {
        this.jobClaimBatchSizePerAttempt = jobClaimBatchSizePerAttempt;
    }

    public void setJobClaimHeartbeatLeaseRenewalTTL(int jobClaimHeartbeatLeaseRenewalTTL) {
        this.jobClaimHeartbeatLeaseRenewalTTL = jobClaimHeartbeatLeaseRenewalTTL;
    }

    public void setJobClaimMaxCapacity(int jobClaimMaxCapacity) {
        this.jobClaimMaxCapacity = jobClaimMaxCapacity;
    }

    /**
     * Validation bounds this only below, at 0; no constraint here compares it with
     * jobClaimMaxCapacity.
     */
    public void setJobClaimRemainingCapacity(long jobClaimRemainingCapacity) {
        this.jobClaimRemainingCapacity = jobClaimRemainingCapacity;
    }

    public void setRestAPIEnabled(boolean restAPIEnabled) {
        this.restAPIEnabled = restAPIEnabled;
    }

    public void setRestAPIPort(int restAPIPort) {
        this.restAPIPort = restAPIPort;
    }


    /**
     * Stores the reference without stamping a connection type; JOB_MANAGER is applied on the next
     * getDatabase call, and passing null makes that call create a fresh empty DatabaseDTO.
     */
    public void setDatabase(DatabaseDTO database) {
        this.database = database;
    }

    public void setMailAlertEnabled(boolean mailAlertEnabled) {
        this.mailAlertEnabled = mailAlertEnabled;
    }

    public void setMailSmtpHost(String mailSmtpHost) {
        this.mailSmtpHost = mailSmtpHost;
    }

    public void setMailSmtpPort(int mailSmtpPort) {
        this.mailSmtpPort = mailSmtpPort;
    }

    public void setMailSmtpStartTLSEnabled(boolean mailSmtpStartTLSEnabled) {
        this.mailSmtpStartTLSEnabled = mailSmtpStartTLSEnabled;
    }

    public void setMailSmtpStartTLSRequired(boolean mailSmtpStartTLSRequired) {
        this.mailSmtpStartTLSRequired = mailSmtpStartTLSRequired;
    }

    public void setMailDebug(boolean mailDebug) {
        this.mailDebug = mailDebug;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }
}
