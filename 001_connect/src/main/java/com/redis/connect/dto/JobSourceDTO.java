/*
 * Holds one job's source settings as a bean with Jakarta validation constraints. It covers
 * polling, batching, slow-consumer and connection-retry limits, a database block, and a map of
 * tables keyed by name, where each table carries its column mappings and initial-load partition
 * settings. The getters for the database, tables, columns and initial load create an empty object
 * on first access when none was set, so callers and toString never get null from them. getDatabase
 * also stamps the SOURCE connection type onto the database on every call. toString walks this
 * tree, nesting each Table and InitialLoad rendering inside the job's own.
 */
package com.redis.connect.dto;

import com.redis.connect.utils.CredentialsUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobSourceDTO {

    /**
     * Defaults to 50 ms, and the floor is 5 ms. Like every constraint here, it is checked only
     * when a validator runs over the object; the setters store any value.
     */
    @Min(value = 5, message = "is measured in milliseconds with a minimum of 5 ms")
    private long pollSourceInterval = 50;
    /**
     * Defaults to 500 and must be at least 1, so an empty batch size of 0 is rejected on
     * validation.
     */
    @Min(1)
    private int batchSize = 500;
    private boolean sourceTransactionTimeSequenceEnabled = false;
    /**
     * The lowest accepted value is -1, which the message assigns its own meaning; 0 and positive
     * counts are also accepted. The default is 50.
     */
    @Min(value = -1, message = "-1 = UNLIMITED, 0 = DISABLED, 1+ = MAX_ATTEMPTS")
    private int slowConsumerMaxRetryAttempts = 50;
    /**
     * Defaults to 3000 ms; anything under 1000 ms fails validation.
     */
    @Min(value=1000, message = "is measured in milliseconds with a minimum of 1 second (1000 ms)")
    private long intermittentEventSleepDuration = 3000;

    /**
     * The connection-retry settings default to 3 attempts, a 5-minute duration, a 60-second delay,
     * a 240-second maximum delay and a factor of 2. Each is checked only on its own, so nothing
     * here requires the delay to stay at or below the maximum delay.
     */
    @PositiveOrZero(message = "0 = DISABLED, 1+ = MAX_ATTEMPTS")
    private int sourceConnectionMaxRetryAttempts = 3;
    @Min(value = 1, message = "is measured in minutes with a minimum of 1 minute")
    private int sourceConnectionMaxRetryDuration = 5;
    @PositiveOrZero(message = "is measured in seconds with a minimum of 0")
    private long sourceConnectionRetryDelayInterval = 60;
    @PositiveOrZero(message = "is measured in seconds with a minimum of 0")
    private long sourceConnectionRetryMaxDelayInterval = 240;
    @PositiveOrZero(message = "0 = DISABLED, 1+ = DELAY_FACTOR")
    private int sourceConnectionRetryDelayFactor = 2;
    @Valid
    @NotNull
    private DatabaseDTO database;
    /**
     * The map itself may be null, in which case getTables substitutes an empty one. When
     * validated, every key must be non-empty and every Table non-null and valid in turn.
     */
    private Map<@NotEmpty String, @Valid @NotNull Table> tables;

    /**
     * Returns the stored database, creating an empty DatabaseDTO if none was set. The same object
     * is returned on later calls, so changes to it persist.
     */
    public DatabaseDTO getDatabase() {
        if (database == null) {
            database = new DatabaseDTO();
        }
        // This runs on every call, not only on creation. Whatever connection type the caller set
        // on this database is replaced by SOURCE each time it is read through here.
        database.setConnectionType(CredentialsUtils.CONNECTION_TYPE.SOURCE.name());
        return database;
    }

    /**
     * Returns the live map, stored back into the field when created, so entries a caller puts into
     * it stay on this object.
     */
    public Map<String, Table> getTables() {
        if (tables == null) {
            this.tables = new HashMap<>();
        }
        return tables;
    }

    /**
     * Renders the scalar settings, then the database, then each table as its key followed by the
     * Table's own rendering. An empty map is shown as Tables=NONE.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JobSource {");
        sb.append(" pollSourceInterval=").append(pollSourceInterval);
        sb.append(", batchSize=").append(batchSize);
        sb.append(", sourceTransactionTimeSequenceEnabled=").append(sourceTransactionTimeSequenceEnabled);
        sb.append(", slowConsumerMaxRetryAttempts=").append(slowConsumerMaxRetryAttempts);
        sb.append(", intermittentEventSleepDuration=").append(intermittentEventSleepDuration);
        sb.append(", sourceConnectionMaxRetryAttempts=").append(sourceConnectionMaxRetryAttempts);
        sb.append(", sourceConnectionMaxRetryDuration=").append(sourceConnectionMaxRetryDuration);
        sb.append(", sourceConnectionRetryDelayInterval=").append(sourceConnectionRetryDelayInterval);
        sb.append(", sourceConnectionRetryMaxDelayInterval=").append(sourceConnectionRetryMaxDelayInterval);
        sb.append(", sourceConnectionRetryDelayFactor=").append(sourceConnectionRetryDelayFactor);

        // Going through getDatabase means rendering also creates a missing database and sets its
        // connection type as a side effect.
        sb.append(", ").append(getDatabase().toString());
        if (!getTables().isEmpty()) {
            sb.append(", Tables { ");
            // Each entry appends "schemaAndTableName=<key>, " then the table and ", ". A null
            // Table value prints as "null".
            for (String key : getTables().keySet()) {
                sb.append(" schemaAndTableName=").append(key).append(", ");
                sb.append(tables.get(key)).append(", ");
            }
            // Strips the ", " left after the last entry. This is reached only when the map is
            // non-empty, so at least one separator exists to remove.
            sb.setLength(sb.length() - 2);
            sb.append(" }");
        } else {
            sb.append(", Tables=NONE");
        }
        // Closes the outer "JobSource {" opened at the start.
        sb.append(" }");


        return sb.toString();
    }

    public long getPollSourceInterval() {
        return pollSourceInterval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isSourceTransactionTimeSequenceEnabled() {
        return sourceTransactionTimeSequenceEnabled;
    }

    public int getSlowConsumerMaxRetryAttempts() {
        return slowConsumerMaxRetryAttempts;
    }

    public long getIntermittentEventSleepDuration() {
        return intermittentEventSleepDuration;
    }

    public int getSourceConnectionMaxRetryAttempts() {
        return sourceConnectionMaxRetryAttempts;
    }

    public int getSourceConnectionMaxRetryDuration() {
        return sourceConnectionMaxRetryDuration;
    }

    public long getSourceConnectionRetryDelayInterval() {
        return sourceConnectionRetryDelayInterval;
    }

    public long getSourceConnectionRetryMaxDelayInterval() {
        return sourceConnectionRetryMaxDelayInterval;
    }

    public int getSourceConnectionRetryDelayFactor() {
        return sourceConnectionRetryDelayFactor;
    }

    public void setPollSourceInterval(long pollSourceInterval) {
        this.pollSourceInterval = pollSourceInterval;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setSourceTransactionTimeSequenceEnabled(boolean sourceTransactionTimeSequenceEnabled) {
        this.sourceTransactionTimeSequenceEnabled = sourceTransactionTimeSequenceEnabled;
    }

    public void setSlowConsumerMaxRetryAttempts(int slowConsumerMaxRetryAttempts) {
        this.slowConsumerMaxRetryAttempts = slowConsumerMaxRetryAttempts;
    }

    public void setIntermittentEventSleepDuration(long intermittentEventSleepDuration) {
        this.intermittentEventSleepDuration = intermittentEventSleepDuration;
    }

    public void setSourceConnectionMaxRetryAttempts(int sourceConnectionMaxRetryAttempts) {
        this.sourceConnectionMaxRetryAttempts = sourceConnectionMaxRetryAttempts;
    }

    public void setSourceConnectionMaxRetryDuration(int sourceConnectionMaxRetryDuration) {
        this.sourceConnectionMaxRetryDuration = sourceConnectionMaxRetryDuration;
    }

    public void setSourceConnectionRetryDelayInterval(long sourceConnectionRetryDelayInterval) {
        this.sourceConnectionRetryDelayInterval = sourceConnectionRetryDelayInterval;
    }

    public void setSourceConnectionRetryMaxDelayInterval(long sourceConnectionRetryMaxDelayInterval) {
        this.sourceConnectionRetryMaxDelayInterval = sourceConnectionRetryMaxDelayInterval;
    }

    public void setSourceConnectionRetryDelayFactor(int sourceConnectionRetryDelayFactor) {
        this.sourceConnectionRetryDelayFactor = sourceConnectionRetryDelayFactor;
    }

    public void setDatabase(DatabaseDTO database) {
        this.database = database;
    }

    public void setTables(Map<@NotEmpty String, @Valid @NotNull Table> tables) {
        this.tables = tables;
    }

    /**
     * Per-table settings: an optional list of column mappings, initial-load settings and five
     * flags. The flags default to false for auto-config columns and changed columns only, and to
     * true for dynamic schema, table-name prefix and delete on primary-key update.
     */
    public static class Table {
        /**
         * Each element must be non-null and valid when validated. The list itself may be null, and
         * getColumns then substitutes an empty list.
         */
        private List<@Valid @NotNull JobSourceTableColumnDTO> columns;
        /**
         * Validated only when present; getInitialLoad supplies a default instance otherwise.
         */
        @Valid
        private InitialLoad initialLoad;
        private boolean autoConfigColumnsEnabled = false;
        private boolean dynamicSchemaEnabled = true;
        private boolean prefixTableNameToTargetKeyEnabled = true;
        private boolean deleteOnPrimaryKeyUpdateEnabled = true;
        private boolean changedColumnsOnlyEnabled = false;

        /**
         * Renders the five flags, the columns (or Columns=NONE when the list is empty) and the
         * initial-load block. Calling it creates the columns list and InitialLoad if they are
         * missing.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Table {");
            sb.append(", autoConfigColumnsEnabled=").append(autoConfigColumnsEnabled);
            sb.append(", dynamicSchemaEnabled=").append(dynamicSchemaEnabled);
            sb.append(", prefixTableNameToTargetKeyEnabled=").append(prefixTableNameToTargetKeyEnabled);
            sb.append(", deleteOnPrimaryKeyUpdateEnabled=").append(deleteOnPrimaryKeyUpdateEnabled);
            sb.append(", changedColumnsOnlyEnabled=").append(changedColumnsOnlyEnabled);
            // getColumns guarantees the field is non-null, so the loop below can read columns
            // directly.
            if (!getColumns().isEmpty()) {
                sb.append(", Columns { ");

                for (JobSourceTableColumnDTO jobSourceTableColumn : columns) {
                    sb.append(jobSourceTableColumn.toString()).append(", ");
                }
                // Removes the trailing ", " after the last column. The list is non-empty here, so
                // one is always present.
                sb.setLength(sb.length() - 2);
                sb.append(" }");
            } else {
                sb.append(", Columns=NONE");
            }

            // A table without initial-load settings shows the defaults of a fresh InitialLoad.
            sb.append(", ").append(getInitialLoad().toString());
            sb.append(" }");
            return sb.toString();
        }

        /**
         * Creates and keeps a default InitialLoad on first access, so changes made through the
         * returned object stay on this table.
         */
        public InitialLoad getInitialLoad() {
            if (initialLoad == null) {
                initialLoad = new InitialLoad();
            }
            return initialLoad;
        }

        /**
         * Creates and keeps an empty list when none was set; callers may add to the returned list.
         */
        public List<JobSourceTableColumnDTO> getColumns() {
            if (columns == null) {
                columns = new ArrayList<>();
            }
            return columns;
        }

        public boolean isAutoConfigColumnsEnabled() {
            return autoConfigColumnsEnabled;
        }

        public boolean isDynamicSchemaEnabled() {
            return dynamicSchemaEnabled;
        }

        public boolean isPrefixTableNameToTargetKeyEnabled() {
            return prefixTableNameToTargetKeyEnabled;
        }

        public boolean isDeleteOnPrimaryKeyUpdateEnabled() {
            return deleteOnPrimaryKeyUpdateEnabled;
        }

        public boolean isChangedColumnsOnlyEnabled() {
            return changedColumnsOnlyEnabled;
        }

        public void setColumns(List<@Valid @NotNull JobSourceTableColumnDTO> columns) {
            this.columns = columns;
        }

        public void setInitialLoad(InitialLoad initialLoad) {
            this.initialLoad = initialLoad;
        }

        public void setAutoConfigColumnsEnabled(boolean autoConfigColumnsEnabled) {
            this.autoConfigColumnsEnabled = autoConfigColumnsEnabled;
        }

        public void setDynamicSchemaEnabled(boolean dynamicSchemaEnabled) {
            this.dynamicSchemaEnabled = dynamicSchemaEnabled;
        }

        public void setPrefixTableNameToTargetKeyEnabled(boolean prefixTableNameToTargetKeyEnabled) {
            this.prefixTableNameToTargetKeyEnabled = prefixTableNameToTargetKeyEnabled;
        }

        public void setDeleteOnPrimaryKeyUpdateEnabled(boolean deleteOnPrimaryKeyUpdateEnabled) {
            this.deleteOnPrimaryKeyUpdateEnabled = deleteOnPrimaryKeyUpdateEnabled;
        }

        public void setChangedColumnsOnlyEnabled(boolean changedColumnsOnlyEnabled) {
            this.changedColumnsOnlyEnabled = changedColumnsOnlyEnabled;
        }


        /**
         * Initial-load settings for a table. partitions defaults to 1 with a floor of 1,
         * maxPartitionsPerClusterMember defaults to 0 with a floor of 0, customWhereClause is null
         * unless set, and the row-index flag defaults to false.
         */
        public static class InitialLoad {
            @Min(1)
            private int partitions = 1;
            @Min(0)
            private int maxPartitionsPerClusterMember = 0;
            private String customWhereClause;
            private boolean rowIndexUsedAsTargetKeyEnabled = false;

            /**
             * Lists partitions, the where clause and the row-index flag. A where clause that was
             * never set prints as "null".
             */
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("InitialLoad {");
                sb.append(" partitions=").append(partitions);
                sb.append(", customWhereClause=").append(customWhereClause);
                sb.append(", rowIndexUsedAsTargetKeyEnabled=").append(rowIndexUsedAsTargetKeyEnabled);
                sb.append(" }");
                return sb.toString();
            }

            public int getPartitions() {
                return partitions;
            }

            public int getMaxPartitionsPerClusterMember() {
                return maxPartitionsPerClusterMember;
            }

            public String getCustomWhereClause() {
                return customWhereClause;
            }

            public boolean isRowIndexUsedAsTargetKeyEnabled() {
                return rowIndexUsedAsTargetKeyEnabled;
            }

            public void setPartitions(int partitions) {
                this.partitions = partitions;
            }

            public void setMaxPartitionsPerClusterMember(int maxPartitionsPerClusterMember) {
                this.maxPartitionsPerClusterMember = maxPartitionsPerClusterMember;
            }

            public void setCustomWhereClause(String customWhereClause) {
                this.customWhereClause = customWhereClause;
            }

            public void setRowIndexUsedAsTargetKeyEnabled(boolean rowIndexUsedAsTargetKeyEnabled) {
                this.rowIndexUsedAsTargetKeyEnabled = rowIndexUsedAsTargetKeyEnabled;
            }
        }
    }
}
