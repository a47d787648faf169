/*
 * Runs pre-checks for cluster job operations and throws a ValidationException on the first
 * condition that fails, returning normally otherwise. Most checks read job claim, job config and
 * staged/stopped set membership through the DAO singletons, always passing the "JobManager" name.
 * Other checks inspect job type strings, source table settings and credentials property files.
 * Some open short-lived source, target or checkpoint connections to prove they can be reached,
 * then release them. The methods share no state, so callers may run them in any order and
 * combination.
 */
package com.redis.connect.cluster.validation;

import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.ConnectionProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.producer.JobProducerFactoryProvider;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.FileUtils;
import com.redis.connect.utils.PropertiesReaderUtils;
import com.redis.connect.utils.ServiceUtils;
import com.redis.lettucemod.api.sync.RedisModulesCommands;

import java.io.IOException;
import java.util.Properties;

/**
 * Enum singleton with no fields, so every call works only from its arguments and the stores it
 * reads.
 */
public enum JobValidation {
	INSTANCE;

	/**
	 * Validate Job Claim Key Exists for Job
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobClaimExists(String jobId) throws RedisConnectException {
		try {
			// A missing claim and a DAO failure are reported differently: the first as "does not
			// exist", the second wrapped as "Could not validate".
			if (!JobClaimDao.INSTANCE.exists("JobManager", jobId)) {
				throw new ValidationException("Job Claim for JobId: " + jobId + " does not exist");
			}
		} catch (Exception e) {
			// The ValidationException thrown just above lands in this catch too. Any
			// RedisConnectException is rethrown as is so its message survives; any other exception
			// is wrapped with its cause. The later methods repeat this pattern.
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job claim for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Config Key Exists for Job
	 * 
	 * @param jobName
	 * @throws RedisConnectException
	 */
	public void validateJobConfigExists(String jobName) throws RedisConnectException {
		try {
			// A null result from getAll is what marks the config as missing. The loaded job is
			// used for nothing else.
			JobDTO job = JobDao.INSTANCE.getAll("JobManager", jobName);
			if (job == null) {
				throw new ValidationException("Job Config for JobName: " + jobName + " does not exist");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job config for JobName: " + jobName);
		}
	}

	/**
	 * Validate Credentials File/Directory Properties
	 * 
	 * @param jobName
	 * @param database
	 * @throws ValidationException
	 */
	public void validateCredentials(String jobName, DatabaseDTO database) throws ValidationException {
		// The directory is checked before the file name is built, so a bad directory is reported
		// as the directory and not as a missing file.
		String directoryPath = database.getCredentialsDirectoryPath();
		// validate the directory exists
		if (!FileUtils.INSTANCE.isValidDirectory(directoryPath)) {
			throw new ValidationException("Invalid Directory: " + directoryPath);
		}
		// The file name comes from the job name and the database type, so each job and database
		// type pair has its own credentials file.
		String fileName = CredentialsUtils.INSTANCE.createCredentialsFileNameForJob(jobName, database.getDatabaseType());
		// The absolute path is used to load the file and in every error message below, while the
		// file check itself takes the directory and name separately.
		String fileNameWithAbsolutePath = FileUtils.INSTANCE.createPropertyFileAbsolutePath(directoryPath, fileName);
		// validate that the file exists
		if (!FileUtils.INSTANCE.isValidPropertiesFile(directoryPath, fileName)) {
			throw new ValidationException("Invalid File: " + fileNameWithAbsolutePath);
		}
		try {
			// validate credentials
			Properties properties = PropertiesReaderUtils.INSTANCE.loadPropertiesFile(fileNameWithAbsolutePath);
			// A file that exists but holds no properties fails here, before any key check.
			if (properties == null || properties.isEmpty()) {
				throw new ValidationException("File: " + fileNameWithAbsolutePath + " cannot be empty");
			}
			// validate source
			if (CredentialsUtils.CONNECTION_TYPE.SOURCE.name().equals(database.getConnectionType())) {
				if (!properties.containsKey("source.username") || !properties.containsKey("source.password")) {
					throw new ValidationException("File: " + fileNameWithAbsolutePath
							+ " must contain the following properties: source.username, source.password");
				}
			}
			// validate target
			if (CredentialsUtils.CONNECTION_TYPE.TARGET.name().equals(database.getConnectionType())) {
				if (!properties.containsKey("target.username") || !properties.containsKey("target.password")) {
					throw new ValidationException("File: " + fileNameWithAbsolutePath
							+ " must contain the following properties: target.username, target.password");
				}
			}
			// validate checkpoint
			if (CredentialsUtils.CONNECTION_TYPE.CHECKPOINT.name().equals(database.getConnectionType())) {
				if (!properties.containsKey("checkpoint.username")
						|| !properties.containsKey("checkpoint.password")) {
					throw new ValidationException("File: " + fileNameWithAbsolutePath
							+ " must contain the following properties: checkpoint.username, checkpoint.password");
				}
			}
		} catch (IOException ie) {
			throw new ValidationException(ie, "Could not load File: " + fileNameWithAbsolutePath);
		}
	}

	/**
	 * Validate Job is Member of Staged Jobs Set
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobIsMemberStagedSet(String jobId) throws RedisConnectException {
		try {
			// Failure messages name the set key directly so the operator knows which cluster set
			// was checked.
			if (!ServiceDao.INSTANCE.isJobStaged("JobManager", jobId)) {
				throw new ValidationException(
						"JobId: " + jobId + " is not a member of {connect}:cluster:jobs:staged");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate membership in {connect}:cluster:jobs:staged"
					+ " for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job is Member of Stoppped Jobs Set
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobIsMemberStoppedSet(String jobId) throws RedisConnectException {
		try {
			if (!ServiceDao.INSTANCE.isJobStopped("JobManager", jobId)) {
				throw new ValidationException(
						"JobId: " + jobId + " is not a member of {connect}:cluster:jobs:stopped");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate membership in {connect}:cluster:jobs:stopped"
					+ " for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job is NOT Member of Staged Jobs Set
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobIsNotMemberStagedSet(String jobId) throws RedisConnectException {
		try {
			// Inverse of the staged check. A job found in the staged set fails.
			if (ServiceDao.INSTANCE.isJobStaged("JobManager", jobId)) {
				throw new ValidationException(
						"JobId: " + jobId + " is a member of {connect}:cluster:jobs:staged");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate membership in {connect}:cluster:jobs:staged"
					+ " for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job is NOT Member of Stoppped Jobs Set
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobIsNotMemberStoppedSet(String jobId) throws RedisConnectException {
		try {
			if (ServiceDao.INSTANCE.isJobStopped("JobManager", jobId)) {
				throw new ValidationException(
						"JobId: " + jobId + " is a member of {connect}:cluster:jobs:stopped");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate membership in {connect}:cluster:jobs:stopped"
					+ " for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Claim for Job Has a Status of CLAIMED
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobStatusIsClaimed(String jobId) throws RedisConnectException {
		try {
			// A null status is not equal to CLAIMED, so a missing status fails this check but
			// passes validateJobStatusIsNotClaimed.
			String jobStatus = JobClaimDao.INSTANCE.getJobStatus("JobManager", jobId);
			if (!ConnectorConstants.JOB_STATUS.CLAIMED.name().equals(jobStatus)) {
				throw new ValidationException("Job Claim status for JobId: " + jobId + " is not "
						+ ConnectorConstants.JOB_STATUS.CLAIMED.name());
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job status for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Claim for Job Does NOT Have a Status of CLAIMED
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobStatusIsNotClaimed(String jobId) throws RedisConnectException {
		try {
			String jobStatus = JobClaimDao.INSTANCE.getJobStatus("JobManager", jobId);
			if (ConnectorConstants.JOB_STATUS.CLAIMED.name().equals(jobStatus)) {
				throw new ValidationException("Job Claim status for JobId: " + jobId + " is "
						+ ConnectorConstants.JOB_STATUS.CLAIMED.name());
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job status for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Claim for Job Has a Status of STOPPED
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobStatusIsStopped(String jobId) throws RedisConnectException {
		try {
			// Exact match only. Any other status, or null, fails.
			String jobStatus = JobClaimDao.INSTANCE.getJobStatus("JobManager", jobId);
			if (!ConnectorConstants.JOB_STATUS.STOPPED.name().equals(jobStatus)) {
				throw new ValidationException("Job Claim status for JobId: " + jobId + " is not "
						+ ConnectorConstants.JOB_STATUS.STOPPED.name());
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job status for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Owner is 'UNASSIGNED'
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobOwnerUnassigned(String jobId) throws RedisConnectException {
		try {
			String jobOwner = JobClaimDao.INSTANCE.getJobOwner("JobManager", jobId);
			// The owner is compared with the literal "UNASSIGNED". A null owner fails here and
			// passes validateJobOwnerIsNotUnassigned.
			if (!"UNASSIGNED".equals(jobOwner)) {
				throw new ValidationException("JobId: " + jobId + " has an existing owner");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job ownership for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Owner IS NOT 'UNASSIGNED'
	 * 
	 * @param jobId
	 * @throws RedisConnectException
	 */
	public void validateJobOwnerIsNotUnassigned(String jobId) throws RedisConnectException {
		try {
			String jobOwner = JobClaimDao.INSTANCE.getJobOwner("JobManager", jobId);
			if ("UNASSIGNED".equals(jobOwner)) {
				throw new ValidationException("JobId: " + jobId + " is UNASSIGNED");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate job ownership for JobId: " + jobId);
		}
	}

	/**
	 * Validate Job Type is 'STREAM' or 'PARTITIONED_STREAM'
	 * 
	 * @param jobType
	 * @throws ValidationException
	 */
	public void validateJobTypeIsStream(String jobType) throws ValidationException {
		// The constant is the receiver of equals, so a null jobType fails instead of throwing
		// NullPointerException. LOAD is rejected here but accepted by validateJobType.
		if (!ConnectorConstants.JOB_TYPE.STREAM.name().equals(jobType)
				&& !ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
			throw new ValidationException("JobType: " + jobType + " is not valid for this operation");
		}
	}

	/**
	 * Validate Job Type is Valid
	 * 
	 * @param jobType
	 * @throws ValidationException
	 */
	public void validateJobType(String jobType) throws ValidationException {
		// Accepts exactly three names: STREAM, PARTITIONED_STREAM and LOAD. The match is
		// case-sensitive, so "stream" fails.
		if (!ConnectorConstants.JOB_TYPE.STREAM.name().equals(jobType)
				&& !ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)
				&& !ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
			throw new ValidationException("JobType: " + jobType + " is not valid");
		}
	}

	/**
	 * Validate that the RowIndexUsedAsTargetKeyIsEnabled is NOT configured
	 * 
	 * @param jobSource
	 * @throws ValidationException
	 */
	public void validateRowIndexUsedAsTargetKeyIsNotEnabled(JobSourceDTO jobSource) throws ValidationException {
		// Every table is checked and the first one with the flag set aborts the loop. An empty
		// table map passes.
		for (JobSourceDTO.Table table : jobSource.getTables().values()) {
			if (table.getInitialLoad().isRowIndexUsedAsTargetKeyEnabled()) {
				throw new ValidationException(
						"RowIndexUsedAsTargetKeyEnabled cannot be configured for stream job types. Please enable autoConfigColumns or manually configure a targetKey(s)");
			}
		}
	}

	/**
	 * Validate Source Connection
	 * 
	 * @param jobSource
	 * @param jobId
	 * @param jobType
	 * @throws RedisConnectException
	 */
	public void validateSourceConnection(JobSourceDTO jobSource, String jobId, String jobType)
			throws RedisConnectException {
		try {
			String databaseType = jobSource.getDatabase().getDatabaseType();
			// The producer factory is chosen by the connector type derived from the source
			// database type, and the producer is built only to run the connection check.
			BaseJobProducer jobProducer = (BaseJobProducer) JobProducerFactoryProvider.INSTANCE
					.getJobProducerFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType))
					.getInstance(jobId, jobType, databaseType, jobSource, 1);
			// The producer's own check decides reachability. Its checked failures are wrapped by
			// the catch below.
			jobProducer.validateSourceConnection();
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not establish source connection for JobId: " + jobId);
		}
	}

	/**
	 * Validate Initial Load Job is Supported for DatabaseType
	 * 
	 * @param databaseType
	 * @throws RedisConnectException
	 */
	public void validateInitialLoadJobTypeIsSupported(String databaseType) throws RedisConnectException {
		try {
			// Sources listed as stream-only cannot run initial load. A type in neither list
			// passes.
			if (ConnectorConstants.supportedSourcesStreamOnly.contains(databaseType)) {
				throw new ValidationException(
						"DatabaseType: " + databaseType + " is not supported for initial load tasks");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate whether stream job type is supported");
		}
	}

	/**
	 * Validate Stream Job is Supported for DatabaseType
	 * 
	 * @param databaseType
	 * @throws RedisConnectException
	 */
	public void validateStreamJobTypeIsSupported(String databaseType) throws RedisConnectException {
		try {
			// Mirror of the check above: sources listed as initial-load-only cannot run stream
			// jobs.
			if (ConnectorConstants.supportedSourcesInitialLoadOnly.contains(databaseType)) {
				throw new ValidationException(
						"DatabaseType: " + databaseType + " is only supported for initial load job type");
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not validate whether stream job type is supported");
		}
	}

	/**
	 * Validate Target Connections
	 * 
	 * @param job
	 * @param jobType
	 * @throws RedisConnectException
	 */
	public void validateTargetConnections(JobDTO job, String jobType) throws RedisConnectException {
		try {
			String jobName = job.getJobName();
			// Stages are validated in pipeline order and the first failing stage stops the loop.
			for (JobPipelineStageDTO stage : job.getPipeline().getStages()) {
				DatabaseDTO database = stage.getDatabase();
				String type = database.getDatabaseType();
				// A stage whose target type is null, blank or "NONE" is skipped whole, including
				// its checkpoint database, because the checkpoint steps sit inside this branch.
				if (type != null && !type.isBlank() && !type.equals("NONE")) {
					// Credentials are checked before any connection is opened, so a missing or
					// incomplete file fails without a network attempt.
					validateCredentials(jobName, database);
					if (ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name().equals(type)) {
						validateRedisConnection(jobName, jobType, stage, database);
					} else {
						// Non-Redis targets are looked up by type. If no provider is registered
						// for the type, the stage passes its target check without a connection
						// attempt.
						ConnectionProvider connectionProvider = null;
						try {
							connectionProvider = ConnectionFactoryProvider.INSTANCE.getInstanceByType(type);
							if (connectionProvider != null) {
								// The connection is opened only to prove it can be made, under the
								// VALIDATION_TARGET connection type. The returned connection is
								// not used.
								connectionProvider.getConnection(jobName, jobType, stage.getStageName(),
										CredentialsUtils.CONNECTION_TYPE.VALIDATION_TARGET.name(),
										database);
							}
						} finally {
							// The finally block releases the cached connection for this job, stage
							// and type even when opening it failed, so validation leaves no open
							// connection behind.
							if (connectionProvider != null)
								connectionProvider.closeCachedConnection(jobName, stage.getStageName(), jobType);
						}
					}
					// checkpoint
					type = stage.getCheckpointDatabase().getDatabaseType();
					if (type == null || type.isBlank()) {
						continue;
					}
					validateCredentials(jobName, stage.getCheckpointDatabase());
					if (ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name().equals(type)) {
						validateRedisConnection(jobName, jobType, stage, stage.getCheckpointDatabase());
					} else {
						// REDIS is the only checkpoint database type accepted. Any other non-blank
						// type fails.
						throw new ValidationException(
								"DatabaseType: " + type + " is not supported for the checkpoint database");
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof RedisConnectException)
				throw (RedisConnectException) e;
			throw new ValidationException(e, "Could not establish target connection for JobName: " + job.getJobName());
		}
	}

	/**
	 * Validate Redis Connection
	 * 
	 * @param jobName
	 * @param jobType
	 * @param stage
	 * @param database
	 * @throws Exception
	 */
	private void validateRedisConnection(String jobName, String jobType, JobPipelineStageDTO stage,
			DatabaseDTO database) throws Exception {
		// get the redis client
		RedisConnectionProvider connectionProvider = null;
		try {
			// The provider is cast because only the Redis provider offers the cache cleanup used
			// in the finally block.
			connectionProvider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE
					.getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
			// Synchronous commands are needed so the index probe below runs before the connection
			// is closed.
			RedisModulesCommands redisCommands = connectionProvider
					.getConnection(jobName, jobType, stage.getStageName(),
							CredentialsUtils.CONNECTION_TYPE.VALIDATION_TARGET.name(),
							database)
					.sync();
			// validate secondary indexes are enabled if checkpoint transactions are
			// configured
			if (stage.isCheckpointTransactionsEnabled()) {
				// The index probe runs only for stages with checkpoint transactions enabled. For
				// other stages, opening the connection is the whole check.
				validateRedisSecondaryIndexesAreEnabled(redisCommands);
			}
		} finally {
			if (connectionProvider != null) {
				// Cleanup goes by job name, so it closes every cached connection for this job and
				// shuts down its cached client, not just this stage's connection.
				connectionProvider.closeCachedConnections(jobName);
				connectionProvider.shutdownCachedRedisClient(jobName);
			}
		}
	}


	/**
	 * Validate Secondary Indexes Are Enabled
	 * 
	 * @param redisCommands
	 * @throws ValidationException
	 */
	public void validateRedisSecondaryIndexesAreEnabled(RedisModulesCommands redisCommands) throws ValidationException {
		try {
			// FT._LIST is sent only as a probe and its result is ignored. Any exception, whether
			// the search module is missing or the connection fails, is reported as secondary
			// indexes not being enabled.
			redisCommands.ftList();
		} catch (Exception e) {
			throw new ValidationException(e,
					"Checkpoint transactions require Redis secondary indexes to be enabled on the checkpoint|target database");
		}
	}
}
