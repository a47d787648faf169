/*
 * Groups the job and connector vocabularies as nested enums, and builds four string sets that sort
 * SUPPORTED_SOURCES_ALL by connector and by load-only or stream-only support. Each set is filled
 * once, when the class loads, from enum name() values. Membership tests therefore match exact
 * upper-case names such as "MYSQL".
 */
package com.redis.connect.constants;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConnectorConstants {

    private ConnectorConstants() {
    }

    public enum JOB_STATUS {
        CLAIMED,
        COMPLETE,
        REAPED,
        STAGED,
        STOPPED
    }

    /**
     * CLAIMED, STAGED and STOPPED also appear in JOB_STATUS, but the two enums are distinct types,
     * so their constants are equal only when compared through name(). JOB_STATUS.COMPLETE and
     * COMPLETED here are spelled differently and do not match even by name.
     */
    public enum JOB_CLAIM_TRANSITIONS {
        CLAIMED,
        COMPLETED,
        FAILED,
        MIGRATED,
        RELINQUISHED,
        RESTARTED,
        STAGED,
        STOPPED
    }

    public enum JOB_TYPE {
        LOAD,
        PARTITIONED_STREAM,
        STREAM
    }

    public enum SUPPORTED_CONNECTORS {
        CASSANDRA,
        DEBEZIUM,
        FILES,
        GEMFIRE,
        REDIS,
        SNOWFLAKE,
        SPLUNK
    }

    public enum SUPPORTED_FILE_TYPES {
        CSV,
        JSON,
        PSV,
        TSV,
        XML
    }

    public enum SUPPORTED_SOURCES_ALL {
        CASSANDRA,
        DB2,
        FILES,
        GEMFIRE,
        MONGODB,
        MYSQL,
        ORACLE,
        POSTGRES,
        REDIS,
        REDIS_STREAMS_MESSAGE_BROKER,
        SNOWFLAKE,
        SPLUNK,
        SQL_SERVER,
        VERTICA
    }

    /**
     * The five names are a subset of SUPPORTED_SOURCES_ALL. final fixes only the reference, and
     * Collectors.toSet promises no particular mutability or iteration order.
     */
    public static final Set<String> supportedSourcesDebeziumConnector = Stream
            .of(SUPPORTED_SOURCES_ALL.MYSQL.name(),
                    SUPPORTED_SOURCES_ALL.MONGODB.name(),
                    SUPPORTED_SOURCES_ALL.ORACLE.name(),
                    SUPPORTED_SOURCES_ALL.POSTGRES.name(),
                    SUPPORTED_SOURCES_ALL.SQL_SERVER.name())
            .collect(Collectors.toSet());

    public static final Set<String> supportedSourcesRedisConnector = Stream
            .of(SUPPORTED_SOURCES_ALL.REDIS_STREAMS_MESSAGE_BROKER.name(), SUPPORTED_SOURCES_ALL.REDIS.name())
            .collect(Collectors.toSet());

    public static final Set<String> supportedSourcesInitialLoadOnly = Stream
            .of(SUPPORTED_SOURCES_ALL.DB2.name(),
                    SUPPORTED_SOURCES_ALL.FILES.name(),
                    SUPPORTED_SOURCES_ALL.SNOWFLAKE.name(),
                    SUPPORTED_SOURCES_ALL.VERTICA.name())
            .collect(Collectors.toSet());

    /**
     * REDIS_STREAMS_MESSAGE_BROKER is in both this set and supportedSourcesRedisConnector, while
     * this set and supportedSourcesInitialLoadOnly have no member in common.
     */
    public static final Set<String> supportedSourcesStreamOnly = Stream
            .of(SUPPORTED_SOURCES_ALL.REDIS_STREAMS_MESSAGE_BROKER.name(), SUPPORTED_SOURCES_ALL.SPLUNK.name())
            .collect(Collectors.toSet());

}
