/*
 * Resolves the user name, password, mail credentials and store passwords for one connection from a
 * properties file, and watches credential files for changes with one polling monitor per job. A
 * lookup picks the file name from the connection type, checks the directory and the file, loads
 * the properties and reads keys chosen through static maps keyed by connection type name. Watchers
 * are kept in two maps under the same dbType_job key, one for the observer and one for its running
 * monitor. Start and stop are synchronized on the single enum instance, and a start for a key
 * already present does nothing.
 */
package com.redis.connect.utils;

import com.redis.connect.cluster.listener.CredentialsRotationEventListener;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.CredentialsDTO;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.exception.ValidationException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CredentialsUtils {
    INSTANCE;
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * Runtime name of this JVM, written into the watcher start and stop log lines.
     */
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * Observers in use, keyed by createObserverMapKey; a key present here is what makes a later
     * start return early.
     */
    private static final Map<String, FileAlterationObserver> OBSERVER_MAP = new ConcurrentHashMap();
    /**
     * The started monitor of each observer, under the same key, so that a stop ends its thread.
     */
    private static final Map<String, FileAlterationMonitor> MONITOR_MAP = new ConcurrentHashMap();

    /**
     * The names of these constants are the keys of the four property-key maps and the
     * connectionType values the lookup accepts.
     */
    public enum CONNECTION_TYPE {CHECKPOINT, JOB_MANAGER, SOURCE, TARGET, VALIDATION_SOURCE, VALIDATION_TARGET}

    public static final String CREDENTIALS_FILE_NAME_PREFIX = "redisconnect_credentials_";
    public static final String CONFIG_CREDS_USER_JOB_MANAGER = "jobmanager.username";
    public static final String CONFIG_CREDS_USER_SMTP_MAIL = "mail.smtp.username";
    public static final String CONFIG_CREDS_USER_SOURCE = "source.username";
    public static final String CONFIG_CREDS_USER_TARGET = "target.username";
    public static final String CONFIG_CREDS_USER_CHECKPOINT = "checkpoint.username";
    public static final String CONFIG_CREDS_PASS_JOB_MANAGER = "jobmanager.password";
    public static final String CONFIG_CREDS_PASS_SMTP_MAIL = "mail.smtp.password";
    public static final String CONFIG_CREDS_PASS_SOURCE = "source.password";
    public static final String CONFIG_CREDS_PASS_TARGET = "target.password";
    public static final String CONFIG_CREDS_PASS_CHECKPOINT = "checkpoint.password";
    public static final String CONFIG_CREDS_TRUSTSTORE_JOB_MANAGER = "truststore.password";
    public static final String CONFIG_CREDS_TRUSTSTORE_SOURCE = "source.truststore.password";
    public static final String CONFIG_CREDS_TRUSTSTORE_TARGET = "target.truststore.password";
    public static final String CONFIG_CREDS_TRUSTSTORE_CHECKPOINT = "checkpoint.truststore.password";
    public static final String CONFIG_CREDS_KEYSTORE_JOB_MANAGER = "keystore.password";
    public static final String CONFIG_CREDS_KEYSTORE_SOURCE = "source.keystore.password";
    public static final String CONFIG_CREDS_KEYSTORE_TARGET = "target.keystore.password";
    public static final String CONFIG_CREDS_KEYSTORE_CHECKPOINT = "checkpoint.keystore.password";
    public static final String FILE_TYPE_JOB_MANAGER = "jobmanager";
    /**
     * These four maps take a connection type name to the property key holding that credential; the
     * validation types share the source and target keys.
     */
    private static final Map<String, String> userMap = new ConcurrentHashMap();
    private static final Map<String, String> passwordMap = new ConcurrentHashMap();
    private static final Map<String, String> trustStoreMap = new ConcurrentHashMap();
    private static final Map<String, String> keyStoreMap = new ConcurrentHashMap();
    /**
     * Maps a source type name to the lower-case form used inside credential file names, e.g. FILES
     * to "files"; REDIS and REDIS_STREAMS_MESSAGE_BROKER both map to "redis", so they resolve to
     * the same file name for a given job.
     */
    public static final Map<String, String> supportedSourcesMap = new ConcurrentHashMap();

    static {
        // Each of the six connection types gets an entry in all four key maps, so the reads at the
        // end of the lookup find a key for every type that gets that far.
        userMap.put(CONNECTION_TYPE.JOB_MANAGER.name(), CONFIG_CREDS_USER_JOB_MANAGER);
        userMap.put(CONNECTION_TYPE.SOURCE.name(), CONFIG_CREDS_USER_SOURCE);
        userMap.put(CONNECTION_TYPE.TARGET.name(), CONFIG_CREDS_USER_TARGET);
        userMap.put(CONNECTION_TYPE.VALIDATION_SOURCE.name(), CONFIG_CREDS_USER_SOURCE);
        userMap.put(CONNECTION_TYPE.VALIDATION_TARGET.name(), CONFIG_CREDS_USER_TARGET);
        userMap.put(CONNECTION_TYPE.CHECKPOINT.name(), CONFIG_CREDS_USER_CHECKPOINT);

        passwordMap.put(CONNECTION_TYPE.JOB_MANAGER.name(), CONFIG_CREDS_PASS_JOB_MANAGER);
        passwordMap.put(CONNECTION_TYPE.SOURCE.name(), CONFIG_CREDS_PASS_SOURCE);
        passwordMap.put(CONNECTION_TYPE.TARGET.name(), CONFIG_CREDS_PASS_TARGET);
        passwordMap.put(CONNECTION_TYPE.VALIDATION_SOURCE.name(), CONFIG_CREDS_PASS_SOURCE);
        passwordMap.put(CONNECTION_TYPE.VALIDATION_TARGET.name(), CONFIG_CREDS_PASS_TARGET);
        passwordMap.put(CONNECTION_TYPE.CHECKPOINT.name(), CONFIG_CREDS_PASS_CHECKPOINT);

        trustStoreMap.put(CONNECTION_TYPE.JOB_MANAGER.name(), CONFIG_CREDS_TRUSTSTORE_JOB_MANAGER);
        trustStoreMap.put(CONNECTION_TYPE.SOURCE.name(), CONFIG_CREDS_TRUSTSTORE_SOURCE);
        trustStoreMap.put(CONNECTION_TYPE.TARGET.name(), CONFIG_CREDS_TRUSTSTORE_TARGET);
        trustStoreMap.put(CONNECTION_TYPE.VALIDATION_SOURCE.name(), CONFIG_CREDS_TRUSTSTORE_SOURCE);
        trustStoreMap.put(CONNECTION_TYPE.VALIDATION_TARGET.name(), CONFIG_CREDS_TRUSTSTORE_TARGET);
        trustStoreMap.put(CONNECTION_TYPE.CHECKPOINT.name(), CONFIG_CREDS_TRUSTSTORE_CHECKPOINT);

        keyStoreMap.put(CONNECTION_TYPE.JOB_MANAGER.name(), CONFIG_CREDS_KEYSTORE_JOB_MANAGER);
        keyStoreMap.put(CONNECTION_TYPE.SOURCE.name(), CONFIG_CREDS_KEYSTORE_SOURCE);
        keyStoreMap.put(CONNECTION_TYPE.TARGET.name(), CONFIG_CREDS_KEYSTORE_TARGET);
        keyStoreMap.put(CONNECTION_TYPE.VALIDATION_SOURCE.name(), CONFIG_CREDS_KEYSTORE_SOURCE);
        keyStoreMap.put(CONNECTION_TYPE.VALIDATION_TARGET.name(), CONFIG_CREDS_KEYSTORE_TARGET);
        keyStoreMap.put(CONNECTION_TYPE.CHECKPOINT.name(), CONFIG_CREDS_KEYSTORE_CHECKPOINT);

        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.CASSANDRA.name(), "cassandra");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.DB2.name(), "db2");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.GEMFIRE.name(), "gemfire");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.FILES.name(), "files");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.MONGODB.name(), "mongodb");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.MYSQL.name(), "mysql");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.ORACLE.name(), "oracle");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.POSTGRES.name(), "postgresql");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.REDIS.name(), "redis");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.REDIS_STREAMS_MESSAGE_BROKER.name(), "redis");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.SPLUNK.name(), "splunk");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.SQL_SERVER.name(), "sqlserver");
        supportedSourcesMap.put(ConnectorConstants.SUPPORTED_SOURCES_ALL.VERTICA.name(), "vertica");
    }

    /**
     * Any connection type other than the six listed, including null, throws ValidationException
     * before the directory is examined.
     */
    public CredentialsDTO credentialsLookupFromPropertyFile(String clientId, String jobType, String connectionType, DatabaseDTO database) throws ValidationException {
        String credentialFileName = "";
        if(CONNECTION_TYPE.JOB_MANAGER.name().equals(connectionType)) {
            credentialFileName = createCredentialsFileNameForJobManager();
        } else if(CONNECTION_TYPE.SOURCE.name().equals(connectionType) || CONNECTION_TYPE.TARGET.name().equals(connectionType) || CONNECTION_TYPE.CHECKPOINT.name().equals(connectionType)) {
            // Source, target and checkpoint files are named after the job name resolved from
            // clientId and jobType, while the validation types use clientId itself; e.g. clientId
            // orders with type FILES gives the base name redisconnect_credentials_files_orders.
            String jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(clientId, jobType);
            credentialFileName = createCredentialsFileNameForJob(jobName, database.getDatabaseType());
        } else if(CONNECTION_TYPE.VALIDATION_SOURCE.name().equals(connectionType) || CONNECTION_TYPE.VALIDATION_TARGET.name().equals(connectionType)) {
            credentialFileName = createCredentialsFileNameForJob(clientId, database.getDatabaseType());
        } else {
            throw new ValidationException("Failed to lookup the credentials property file due to an invalid connection TYPE: "+database.getConnectionType());
        }
        // The directory must be non-empty, an existing directory, and hold a valid properties file
        // of that name; each failure raises its own ValidationException naming the path.
        String credentialsDirectoryPath = database.getCredentialsDirectoryPath();
        if(credentialsDirectoryPath == null || credentialsDirectoryPath.isEmpty()) {
            throw new ValidationException("CredentialsDirectoryPath is a required field");
        }
        if(!FileUtils.INSTANCE.isValidDirectory(credentialsDirectoryPath)) {
            throw new ValidationException("Invalid Credentials Directory: "+credentialsDirectoryPath);
        }
        if(!FileUtils.INSTANCE.isValidPropertiesFile(credentialsDirectoryPath, credentialFileName)) {
            throw new ValidationException("Invalid Credentials File: "+FileUtils.INSTANCE.createPropertyFileAbsolutePath(credentialsDirectoryPath, credentialFileName));
        }
        Properties properties = null;
        // An IOException while reading is wrapped in ValidationException, so callers handle a
        // single checked type.
        try {
            properties = PropertiesReaderUtils.INSTANCE.loadPropertiesFile(FileUtils.INSTANCE.createPropertyFileAbsolutePath(credentialsDirectoryPath, credentialFileName));
        } catch (IOException ie) {
            throw new ValidationException(ie, "Could not load Credentials File: "+FileUtils.INSTANCE.createPropertyFileAbsolutePath(credentialsDirectoryPath, credentialFileName));
        }
        // Keys missing from the file give null fields rather than an error; the mail credentials
        // use fixed keys whatever the connection type.
        String userName = properties.getProperty(userMap.get(connectionType));
        String password = properties.getProperty(passwordMap.get(connectionType));
        String smtpUserName = properties.getProperty(CONFIG_CREDS_USER_SMTP_MAIL);
        String smtpPassword = properties.getProperty(CONFIG_CREDS_PASS_SMTP_MAIL);
        String trustStorePassword = properties.getProperty(trustStoreMap.get(connectionType));
        String keyStorePassword = properties.getProperty(keyStoreMap.get(connectionType));
        return new CredentialsDTO(userName, password, smtpUserName, smtpPassword, trustStorePassword, keyStorePassword);
    }

    /**
     * Builds a prefix filter for this job's credential file, registers the rotation listener, and
     * starts a monitor that polls credentialsPath every pollingInterval milliseconds.
     */
    public synchronized void startCredentialsRotationEventListener(final String credentialsPath, int pollingInterval, final String dbType, final String WHOAMI) throws Exception {
        FileAlterationObserver observer = null;
        try {
            String observerKey = createObserverMapKey(WHOAMI, dbType);
            // Only one watcher exists per key, so a repeated start for the same dbType and job
            // returns without touching the running monitor.
            if(OBSERVER_MAP.containsKey(observerKey)) {
                return;
            }
            StringBuilder sb = new StringBuilder();

            // Watch only this job's credentials file(s), or the job manager's file
            sb.append(CREDENTIALS_FILE_NAME_PREFIX).append(dbType);
            // For dbType "jobmanager" the prefix is redisconnect_credentials_jobmanager; any other
            // dbType, e.g. "files" for job orders, gives redisconnect_credentials_files_orders.
            if(!FILE_TYPE_JOB_MANAGER.equals(dbType)) {
                sb.append("_").append(WHOAMI);
            }
            observer = new FileAlterationObserver(credentialsPath,
                    FileFilterUtils.and(FileFilterUtils.prefixFileFilter(sb.toString())),
                    null);
            observer.addListener(new CredentialsRotationEventListener());
            FileAlterationMonitor monitor = new FileAlterationMonitor(pollingInterval, observer);
            // The monitor is started before either map entry is made, so a failed start leaves no
            // key behind and a later call can try again.
            monitor.start();
            MONITOR_MAP.put(observerKey, monitor);
            OBSERVER_MAP.put(observerKey, observer);
            LOGGER.info("Instance: {} {} started listening for JobName: {} on FilePath: {} with DatabaseType: {}",
                    instanceId,
                    CredentialsRotationEventListener.class.getSimpleName(),
                    WHOAMI,
                    credentialsPath,
                    dbType);
        } catch(Exception e) {
            // On any failure, stop removes whatever was registered for the key, and then the
            // original exception is rethrown.
            stopCredentialsRotationEventListener(credentialsPath, dbType, WHOAMI);
            throw e;
        }
    }

    /**
     * Undoes a start for the dbType and job key; missing entries are skipped, so a second call or
     * an unknown key does nothing, and credentialsPath is used only in the log line.
     */
    public synchronized void stopCredentialsRotationEventListener(final String credentialsPath, final String dbType, final String WHOAMI) throws Exception {
        String observerMapKey = createObserverMapKey(WHOAMI, dbType);
        // The monitor is removed from the map before it is stopped, so a nested stop for the same
        // key on this thread finds nothing left to stop.
        FileAlterationMonitor monitor = MONITOR_MAP.remove(observerMapKey);
        if (monitor != null) {
            // A listener that restarts its own job stops its own monitor here. The interrupt the
            // stop then gives this thread is cleared, so that the restart goes on.
            boolean interrupted = Thread.currentThread().isInterrupted();
            monitor.stop();
            if (!interrupted) {
                Thread.interrupted();
            }
        }
        // The observer is destroyed and dropped from the map, which lets the next start for this
        // key build a new one.
        FileAlterationObserver observer = OBSERVER_MAP.get(observerMapKey);
        if(observer != null) {
            observer.destroy();
            observer = null;
            OBSERVER_MAP.remove(observerMapKey);
            LOGGER.info("Instance: {} {} stopped listening for JobName: {} on FilePath: {} with DatabaseType: {}",
                    instanceId,
                    CredentialsRotationEventListener.class.getSimpleName(),
                    WHOAMI,
                    credentialsPath,
                    dbType);
        }
    }

    /**
     * The key is the dbType and job name joined by an underscore, e.g. "files_orders".
     */
    private String createObserverMapKey(String WHOAMI, String dbType) {
        StringBuffer sb = new StringBuffer();
        sb.append(dbType).append("_").append(WHOAMI);
        return sb.toString();
    }

    /**
     * Uses the mapped file-name form of databaseType, e.g. FILES with job orders gives
     * redisconnect_credentials_files_orders.
     */
    public String createCredentialsFileNameForJob(String jobName, String databaseType) {
        return CredentialsUtils.CREDENTIALS_FILE_NAME_PREFIX + supportedSourcesMap.get(databaseType) + "_" + jobName;
    }

    /**
     * Fixed name shared by every job manager lookup: redisconnect_credentials_jobmanager.
     */
    public String createCredentialsFileNameForJobManager() {
        return CredentialsUtils.CREDENTIALS_FILE_NAME_PREFIX + CredentialsUtils.FILE_TYPE_JOB_MANAGER;
    }
}
