/*
 * Reacts to file-system events in a watched credentials folder, logging creates, changes and
 * deletes of files and directories along with their basic attributes. Only a file change triggers
 * work: the name, after removeFileExtension and a fixed-length prefix skip, is split at its first
 * underscore into a database type and a job name. The type "jobmanager" resets the job manager's
 * own Redis connections. Any other type is mapped to a connector, and for each claim on the named
 * job that this process owns and that is staged, the job pipeline or the source connection is
 * restarted. Per-claim failures go to handleException, while validation failures end the whole
 * event.
 */
package com.redis.connect.cluster.listener;

import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the credentials folder for changed credential files.
 * 
 *
 */
public class CredentialsRotationEventListener extends FileAlterationListenerAdaptor { 

	private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

	public static final String WHOAMI = "CredentialsRotationEventListener";
	/**
	 * Only the character count is used: the first 25 characters of the name are skipped whatever
	 * they contain, so the prefix itself is never checked.
	 */
	private static final int FILE_NAME_PREFIX_LENGTH = "redisconnect_credentials_".length();
	
	/**
	 * Resolved once at class load and shared by every event; onFileChange uses it for the job
	 * manager database config and for per-job producers.
	 */
	private static final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();
	/**
	 * The runtime name identifies this process in every log line and is also the member id passed
	 * to isClusterMemberJobOwner.
	 */
	private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	
	/**
	 * Inverse of CredentialsUtils.supportedSourcesMap, so the database type taken from a file name
	 * looks up a connector name.
	 */
	private static final Map<String,String> supportedConnectorMap = new ConcurrentHashMap<>();
	
	
	static {
		// Keys and values are swapped; if two sources share a value, whichever entry is iterated
		// last wins.
		for(Map.Entry<String, String> entry : CredentialsUtils.supportedSourcesMap.entrySet()) {
			supportedConnectorMap.put(entry.getValue(), entry.getKey());
		}
	}
	
	@Override
    public void onDirectoryCreate(File directory) {
		try {
			Map<String, Object> fileMap = readFileAttributes(directory);
			// replace with an expected old value only succeeds because readFileAttributes seeds
			// these keys with false and the empty string. A null map from readFileAttributes
			// raises a NullPointerException, which the catch below logs.
			fileMap.replace("isDirectoryCreate", false, true);
			fileMap.replace("directoryName", StringUtils.EMPTY, directory.getName());
			
			LOGGER.info("Instance: {} {} detected a directory create event. Directory: {}, Attributes: {}", instanceId, WHOAMI, directory.getAbsolutePath(), fileMap);
		} catch (Exception e) {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: "+instanceId);
		}
	}
	
	@Override
    public void onDirectoryChange(File directory) {
		try {
			Map<String, Object> fileMap = readFileAttributes(directory);
			fileMap.replace("isDirectoryChange", false, true);
			fileMap.replace("directoryName", StringUtils.EMPTY, directory.getName());
			
			LOGGER.warn("Instance: {} {} detected a directory change event. This might impact scheduled credentials rotation. Directory: {}, Attributes: {}", instanceId, WHOAMI, directory.getAbsolutePath(), fileMap);
		} catch (Exception e) {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: "+instanceId);
		}
	}

	@Override
    public void onDirectoryDelete(File directory) {
		// No attributes are read here because the directory no longer exists at the watched path.
		LOGGER.warn("Instance: {} {} detected a directory delete event. This might impact scheduled credentials rotation. Directory: {}", instanceId, WHOAMI, directory.getAbsolutePath());
	}

	@Override
	public void onFileCreate(File file) {
		try {
			Map<String, Object> fileMap = readFileAttributes(file);
			fileMap.replace("isFileCreate", false, true);
			fileMap.replace("fileName", StringUtils.EMPTY, file.getName());
			
			LOGGER.info("Instance: {} {} detected a file create event. File: {}, Attributes: {}", instanceId, WHOAMI, file.getAbsolutePath(), fileMap);
		} catch (Exception e) {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: "+instanceId);
		}
	}

	@Override
	public void onFileDelete(File file) {
		// As with directory deletes, the file is gone, so only its path is logged and no rotation
		// is attempted.
		LOGGER.warn("Instance: {} {} detected a file delete event. This might impact scheduled credentials rotation. File: {}", instanceId, WHOAMI, file.getAbsolutePath());
	}


	@Override
	public void onFileChange(File file) {
	
		if (file == null) {
			LOGGER.error("Instance: {} {} could not complete database credentials rotation. Could not find file", instanceId, WHOAMI);
			return;
		}
		
		// File.length() is 0 both for an empty file and for a path that no longer exists, so
		// either case stops here before any parsing.
		if (file.length() == 0) {
			LOGGER.error("Instance: {} {} could not complete database credentials rotation. Please confirm the credentials filename conforms to the supported naming convention. File: {} ", instanceId, WHOAMI, file.getAbsolutePath());
			return;
		}

		final Map<String, Object> fileAttributeMap;
		try {
			fileAttributeMap = readFileAttributes(file);
		} catch (Exception e) {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " +instanceId+" " + WHOAMI + " could not complete database credentials rotation. Could not read contents of File: " + file.getAbsolutePath());
			return;
		}
		
		// readFileAttributes returns null when the attribute view yields no attributes.
		if(fileAttributeMap == null || fileAttributeMap.isEmpty()) {
			LOGGER.error("Instance: {} {} could not complete database credentials rotation. File: {} was empty", instanceId, WHOAMI, file.getAbsolutePath());
			return;
		}
		
		final String fileName = FileUtils.INSTANCE.removeFileExtension(file.getName(),false);
		// Example: a base name "redisconnect_credentials_jobmanager_main" becomes
		// "jobmanager_main" after the skip, giving jobName "main" and databaseType "jobmanager".
		// With no underscore after the skip, jobName is empty and databaseType is the whole
		// remainder.
		final String jobName = StringUtils.substringAfter(StringUtils.substring(fileName, FILE_NAME_PREFIX_LENGTH),"_");
		final String databaseType = StringUtils.substringBefore(StringUtils.substring(fileName, FILE_NAME_PREFIX_LENGTH),"_");
		
		// Checked after the substrings are built; StringUtils.substring and its siblings return
		// empty strings instead of throwing on short input, so that order is harmless.
		if (fileName.length() == 0) {
			LOGGER.error("Instance: {} {} could not complete database credentials rotation. Please confirm the credentials filename conforms to the supported naming convention. File: {} ", instanceId, WHOAMI, file.getAbsolutePath());
			return;
		}
		fileAttributeMap.replace("isFileChange", false, true);
		fileAttributeMap.replace("fileName", StringUtils.EMPTY, fileName);
		fileAttributeMap.replace("databaseType", StringUtils.EMPTY, databaseType);
		
		try {
			// This branch needs no job name or claim lookup; the job manager keeps running while
			// only its database connections are rebuilt.
			if("jobmanager".equals(databaseType)) {//if it matches the job manager name
				LOGGER.info("Instance: {} {} detected a file change event for its Job Manager database therefore will attempt to rotate database credentials - File: {} Attributes: {}", instanceId, WHOAMI, file.getAbsolutePath(), fileAttributeMap);
				
				//Reset the connection to the job manager database thereby rotating database credentials without stopping the job manager. 
				BaseDao.resetRedisConnections(jobManager.getJobManagerDTO().getDatabase(), false);
				LOGGER.info("Instance: {} {} successfully rotated credentials for its Job Manager database", instanceId, WHOAMI);
			}else {
				
				LOGGER.info("Instance: {} {} detected a file change event for JobName: {} therefore will attempt to rotate database credentials - File: {}, Attributes: {}", instanceId, WHOAMI, jobName, file.getAbsolutePath(), fileAttributeMap);
				
				// Claims are looked up by name because one job name can map to several job ids;
				// with none recorded there is nothing to rotate.
				Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName(WHOAMI, jobName);
				if(jobClaims == null || jobClaims.isEmpty()) {
					LOGGER.warn("Instance: " +instanceId + " failed to rotate database credentials for JobName: " + jobName + " due to missing job claims in the JobManager database");
					return;
				}
				
				// ValidationExceptions thrown here and below skip the loop and are logged once by
				// the outer catch with the job name.
				JobDTO job = JobDao.INSTANCE.getAll(WHOAMI, jobName);
				if(job == null) {
					throw new ValidationException("Instance: " +instanceId + " failed to rotate database credentials for JobName: " + jobName + " due to its missing config in the JobManager database");
				}
				String supportedConnector = supportedConnectorMap.get(databaseType);
				if(supportedConnector == null) {
					throw new ValidationException("Instance: " +instanceId + " failed to rotate database credentials for JobName: " + jobName + ". Please confirm the credentials filename conforms to the standard");
				}
				
				// Each claim is handled independently, but a rethrown exception from one claim
				// ends the loop for all claims after it.
				for(JobClaimDTO jobClaim : jobClaims) {
					String jobId = jobClaim.getJobId();
				
					// Claims owned by another cluster member are skipped, with only a trace
					// message.
					if(!ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, instanceId, jobId)) {
						
						if(LOGGER.isTraceEnabled()) {
							LOGGER.trace("Instance: {} {} failed to rotate database credentials for JobName: {} because it is not the job owner so this will be ignored", instanceId, WHOAMI, jobName);
						}
						
						continue;
					}
					
					if(!ServiceDao.INSTANCE.isJobStaged(WHOAMI, jobId)) {
						LOGGER.error("Instance: {} {} failed to rotate database credentials for JobName: {} because it is not staged", instanceId, WHOAMI, jobName);
						continue;
					}
					try {
						// A REDIS mapping restarts the whole job pipeline; otherwise the mapped
						// connector must equal the job's source database type before the source
						// connection is restarted.
						if(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name().equals(supportedConnector)) {
							// A false return means the pipeline was unavailable; this is logged at
							// info level and is not treated as an error.
							if(jobManager.getJobProducer(jobId).restartJobPipeline()) {
								LOGGER.info("Instance: {} {} successfully rotated credentials for JobID: {} target database", instanceId, WHOAMI, jobId);
							}else {
								LOGGER.info("Instance: {} {} failed to rotate credentials for JobID: {} target database due to replication pipeline unavailability", instanceId, WHOAMI, jobId);
							}
							
						}else if(job.getSource().getDatabase().getDatabaseType().equals(supportedConnector)) {
							jobManager.getJobProducer(jobId).restartSourceConnection();
							LOGGER.info("Instance: {} {} successfully rotated credentials for JobID: {} source database", instanceId, WHOAMI, jobId);
						}else {
							// Reached when the file's database type maps to neither REDIS nor this
							// job's source type.
							throw new ValidationException("Failed to rotate database credentials for JobId: " + jobId + ". Please confirm the credentials filename conforms to the standard");
						}
					} catch (StopJobHandledException stopJobHandledException) {
						// Rethrown so the generic catch below does not stop the job a second time;
						// the outer catch then swallows it.
						throw stopJobHandledException;
					} catch (ValidationException ve) {
						throw ve;
					} catch (Exception e) {
						// Any other failure is handed to handleException, which logs it and stops
						// or removes the job with this claim's id and type.
						handleException(e, jobId, jobClaim.getJobType());
					}
					
				}
			}
		} catch (StopJobHandledException stopJobHandledException) {
			// already handled while stopping the job
		}catch (Exception e) {
			// Logs failures that escape the claim loop or the job manager reset, including missing
			// config, unknown connector and type mismatch.
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " +instanceId + " failed to rotate database credentials for JobName: " + jobName);
		}	
	}

	
	/**
	 * Reads file properties. 
	 */
	private Map<String, Object> readFileAttributes(File file) throws IOException
	{
		// Stays null, and is returned as null, if readAttributes yields no attributes.
		Map<String, Object> fileAttributeMap = null;
        BasicFileAttributeView view = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class);
        // Throws IOException when the path cannot be read, for example after it was deleted
        // between detection and this call.
        BasicFileAttributes attributes = view.readAttributes();
        if(attributes != null) {
	        fileAttributeMap = new HashMap<>();
	        fileAttributeMap.put("creationTime", attributes.creationTime());
	        fileAttributeMap.put("creationTimeAsLong", attributes.creationTime().toMillis());
	        fileAttributeMap.put("lastAccessTime", attributes.lastAccessTime());
	        fileAttributeMap.put("lastModifiedTimeAsLong", attributes.lastModifiedTime().toMillis());
	        fileAttributeMap.put("lastModifiedTime", attributes.lastModifiedTime());
	        fileAttributeMap.put("isDirectory", attributes.isDirectory());
	        fileAttributeMap.put("isRegularFile", attributes.isRegularFile());
	        fileAttributeMap.put("isOther", attributes.isOther());
	        fileAttributeMap.put("isSymbolicLink", attributes.isSymbolicLink());
	        fileAttributeMap.put("size", attributes.size());
	        // Names and flags start as empty strings and false so that each handler's replace(key,
	        // expected, new) call matches and sets only its own event.
	        fileAttributeMap.put("fileName", StringUtils.EMPTY);
	        fileAttributeMap.put("databaseType", StringUtils.EMPTY);	
	        fileAttributeMap.put("directoryName", StringUtils.EMPTY);			
			fileAttributeMap.put("isFileCreate", false);
			fileAttributeMap.put("isFileChange", false);
			fileAttributeMap.put("isDirectoryCreate", false);
			fileAttributeMap.put("isDirectoryChange", false);
        }
        return fileAttributeMap;
	}
	
	/**
	 * Jobs of type LOAD are logged as being removed, all others as being stopped. Both cases then
	 * go to handleStopJobDueToException with the same arguments, so the log text is the only
	 * difference.
	 */
	private void handleException(Exception e, String jobId, String jobType) throws StopJobException {
		if(ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
					"Instance: " + instanceId + " will attempt to remove " + " JobId: " + jobId + " due to a failure to rotate database credentials");
		}else {
			ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
					"Instance: " + instanceId + " will attempt to stop " + " JobId: " + jobId + " due to a failure to rotate database credentials");
		}
		ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(e, jobId, jobType, false);
	}
}
