/*
 * Holds one pipeline stage's settings: its name and 1-based index, metrics and checkpoint flags,
 * batching values, a key prefix, a user-defined type, and a target and a checkpoint database
 * connection. Field initializers supply the defaults, so a stage that never sets them still has
 * batch size 50, flush interval 100 and four hours of metrics retention. Each database getter
 * lazily creates its DatabaseDTO and stamps the matching connection type, TARGET or CHECKPOINT,
 * and toString goes through both getters.
 */
package com.redis.connect.dto;

import com.redis.connect.utils.CredentialsUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

public class JobPipelineStageDTO {
    /**
     * Used in this class only as the initial values of batchSize and flushInterval.
     */
    public static final int DEFAULT_BATCH_SIZE = 50;
    public static final long DEFAULT_FLUSH_INTERVAL = 100;


    @NotEmpty
    @Pattern(
            regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
            message = "must not be blank and must not contain special characters " +
                    "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
    private String stageName;

    @Min(value=1L,message = "begins with 1 and each subsequent index should increment by 1")
    private int index;

    private boolean metricsEnabled = true;

    /**
     * Defaults to 4; 0 or a negative value fails validation.
     */
    @Min(value=1,message = "is measured in hours, if you want to disable set metricsEnabled=false")
    private long metricsRetentionInHours=4;

    private boolean checkpointStageIndicator = false;
    private boolean checkpointTransactionsEnabled = false;
    /**
     * These two carry no constraints, so any value, including 0 or a negative one, passes
     * validation.
     */
    private int batchSize =DEFAULT_BATCH_SIZE;
    private long flushInterval = DEFAULT_FLUSH_INTERVAL;

	@NotNull
	private String keyPrefix = "";

	@Pattern(
            regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
            message = "must not contain special characters " +
                    "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
	private String userDefinedType = "";

    @Valid
    private DatabaseDTO database;

    /**
     * Validated in cascade like the target database, and likewise skipped while null.
     */
    @Valid
    private DatabaseDTO checkpointDatabase;

    /**
     * Creates an empty DatabaseDTO on first use and stamps it TARGET on every call, so the result
     * is never null.
     */
    public DatabaseDTO getDatabase() {
        if (database == null) {
             database = new DatabaseDTO();
        }
        database.setConnectionType(CredentialsUtils.CONNECTION_TYPE.TARGET.name());
        return database;
    }

	/**
	 * Works like getDatabase but stamps CHECKPOINT on a separate object.
	 */
	public DatabaseDTO getCheckpointDatabase() {
		if (checkpointDatabase == null) {
            checkpointDatabase = new DatabaseDTO();
        }
		checkpointDatabase.setConnectionType(CredentialsUtils.CONNECTION_TYPE.CHECKPOINT.name());

		return checkpointDatabase;
	}

	/**
	 * Calling it creates both nested DatabaseDTOs if absent; the checkpoint one prints after a
	 * literal "Checkpoint" prefix.
	 */
	@Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("JobPipelineStage {");
        sb.append(" stageName=").append(stageName);
        sb.append(", index=").append(index);
        sb.append(", metricsEnabled=").append(metricsEnabled);
        sb.append(", metricsRetentionInHours=").append(metricsRetentionInHours);
        sb.append(", checkpointStageIndicator=").append(checkpointStageIndicator);
		sb.append(", checkpointTransactionsEnabled=").append(checkpointTransactionsEnabled);
		sb.append(", keyPrefix=").append(keyPrefix);
		sb.append(", userDefinedType=").append(userDefinedType);
        sb.append(", ").append(getDatabase().toString());
		sb.append(", Checkpoint").append(getCheckpointDatabase().toString());
        sb.append(" }");
        return sb.toString();
    }

    public String getStageName() {
        return stageName;
    }

    public int getIndex() {
        return index;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public long getMetricsRetentionInHours() {
        return metricsRetentionInHours;
    }

    public boolean isCheckpointStageIndicator() {
        return checkpointStageIndicator;
    }

	public boolean isCheckpointTransactionsEnabled() {
		return checkpointTransactionsEnabled;
	}

	public int getBatchSize() {
        return batchSize;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public String getUserDefinedType() {
		return userDefinedType;
	}

	public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMetricsEnabled(boolean metricsEnabled) {
        this.metricsEnabled = metricsEnabled;
    }

    public void setMetricsRetentionInHours(long metricsRetentionInHours) {
        this.metricsRetentionInHours = metricsRetentionInHours;
    }

    public void setCheckpointStageIndicator(boolean checkpointStageIndicator) {
        this.checkpointStageIndicator = checkpointStageIndicator;
    }

	public void setCheckpointTransactionsEnabled(boolean checkpointTransactionsEnabled) {
		this.checkpointTransactionsEnabled  = checkpointTransactionsEnabled;
	}

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	public void setUserDefinedType(String userDefinedType) {
		this.userDefinedType = userDefinedType;
	}

    /**
     * Stored as given; the next getDatabase overwrites its connection type with TARGET, so one
     * instance passed to both database setters ends up with whichever type was stamped last.
     */
    public void setDatabase(DatabaseDTO database) {
        this.database = database;
    }

	public void setCheckpointDatabase(DatabaseDTO checkpointDatabase) {
		this.checkpointDatabase = checkpointDatabase;
	}
}
