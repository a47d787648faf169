/*
 * Holds the string keys that name connector settings, grouped by the connector they belong to.
 * Alongside them are two int defaults and two strings that are not dotted keys. Java string
 * equality is exact and case-sensitive, so changing any value changes which setting the constant
 * names. Some groups reuse plain unprefixed key text, and "max.batch.size" and "max.queue.size"
 * each back two constants.
 */
package com.redis.connect.constants;

public final class CustomConfigConstants {

    /**
     * The private constructor, together with final on the class, keeps this holder of static
     * fields from being instantiated or extended.
     */
    private CustomConfigConstants() {
    }

    //globally used custom config constants
    public static final String CHANGE_EVENT_QUEUE_PERSISTENCE_ENABLED = "queue.persistence.enabled";

    /**
     * This key and the timeout key below start with the same "queue.persistence." text as
     * CHANGE_EVENT_QUEUE_PERSISTENCE_ENABLED, so a search on that prefix returns all three.
     */
    public static final String CHANGE_EVENT_QUEUE_PERSISTENCE_WAIT_ENABLED = "queue.persistence.wait.enabled";

    public static final String CHANGE_EVENT_QUEUE_PERSISTENCE_WAIT_TIMEOUT = "queue.persistence.wait.timeout";

    /**
     * The "ms" suffix is only part of the key text; nothing in this class converts or checks the
     * unit of the value.
     */
    public static final String CHANGE_EVENT_QUEUE_POLL_INTERVAL_MS = "poll.interval.ms";

    /**
     * The text is equal to DEBEZIUM_MAX_BATCH_SIZE, so the two constants cannot name two different
     * settings in one key space.
     */
    public static final String CHANGE_EVENT_QUEUE_MAX_BATCH_SIZE = "max.batch.size";

    /**
     * The constant name says depth, but the key reads "max.queue.size", the same string as
     * DEBEZIUM_MAX_QUEUE_DEPTH.
     */
    public static final String CHANGE_EVENT_QUEUE_MAX_DEPTH = "max.queue.size";

    //DEBEZIUM connect specific custom config constants
    public static final String DEBEZIUM_COLUMN_EXCLUDE_LIST = "column.exclude.list";
    /**
     * This is a dotted prefix of DEBEZIUM_SCHEMA_HISTORY_INTERNAL_NAME and
     * DEBEZIUM_SCHEMA_HISTORY_STORE_ONLY_CAPTURED_TABLES_DDL, so any prefix match on it also
     * catches those two keys.
     */
    public static final String DEBEZIUM_SCHEMA_HISTORY_INTERNAL = "schema.history.internal";

    public static final String DEBEZIUM_DB_HISTORY_FILENAME = "database.history.file.filename";

    public static final String DEBEZIUM_SCHEMA_HISTORY_INTERNAL_NAME = "schema.history.internal.name";

    public static final String DEBEZIUM_SCHEMA_HISTORY_STORE_ONLY_CAPTURED_TABLES_DDL = "schema.history.internal.store.only.captured.tables.ddl";

    /**
     * The constant holds the name of a credential setting, not a credential. DEBEZIUM_MONGODB_USER
     * and DEBEZIUM_MONGODB_PASSWORD use separate "mongodb." keys instead of this one and
     * DEBEZIUM_DB_USER.
     */
    public static final String DEBEZIUM_DB_PASSWORD = "database.password";

    public static final String DEBEZIUM_DB_SERVER_ID = "database.server.id";

    public static final String DEBEZIUM_TOPIC_PREFIX = "topic.prefix";

    public static final String DEBEZIUM_DB_USER = "database.user";

    public static final String DEBEZIUM_DECIMAL_HANDLING_MODE = "decimal.handling.mode";

    public static final String DEBEZIUM_HEARTBEAT_INTERVAL_MS = "heartbeat.interval.ms";

    /**
     * The key text is "topic.heartbeat.prefix", which puts the words in a different order from the
     * constant name. It shares the "topic." segment with DEBEZIUM_TOPIC_PREFIX.
     */
    public static final String DEBEZIUM_HEARTBEAT_TOPICS_PREFIX = "topic.heartbeat.prefix";

    public static final String DEBEZIUM_IGNORE_SNAPSHOT_READ_EVENTS_ENABLED = "ignore.snapshot.read.events.enabled";

    public static final String DEBEZIUM_IGNORE_STREAM_CHANGE_EVENTS_ENABLED = "ignore.stream.change.events.enabled";

    public static final String DEBEZIUM_INCLUDE_QUERY = "include.query";

    public static final String DEBEZIUM_INCLUDE_SCHEMA_CHANGES = "include.schema.changes";

    public static final String DEBEZIUM_MAX_BATCH_SIZE = "max.batch.size";

    public static final String DEBEZIUM_MAX_QUEUE_DEPTH = "max.queue.size";

    /**
     * The key is "tasks.max", with its words reversed from the constant name.
     */
    public static final String DEBEZIUM_MAX_TASKS = "tasks.max";

    /**
     * This key is a bare word with no dotted prefix, like "charset", "delimiter", "type" and
     * "httpHeaders"; these five are the only such keys in the class.
     */
    public static final String DEBEZIUM_NAME = "name";

    public static final String DEBEZIUM_PROVIDE_TRANSACTION_METADATA = "provide.transaction.metadata";

    public static final String DEBEZIUM_SCHEMAS_ENABLE = "schemas.enable";

    public static final String DEBEZIUM_SNAPSHOT_ISOLATION_MODE = "snapshot.isolation.mode";

    public static final String DEBEZIUM_SNAPSHOT_MODE = "snapshot.mode";

    public static final String DEBEZIUM_TABLE_INCLUDE_LIST = "table.include.list";

    public static final String DEBEZIUM_TOMBSTONES_ON_DELETE = "tombstones.on.delete";

    /**
     * The DEBEZIUM_MONGODB_ group mixes plain keys such as "capture.mode" with "mongodb."-prefixed
     * credential keys, so the key prefix alone does not identify the group.
     */
    public static final String DEBEZIUM_MONGODB_CAPTURE_MODE = "capture.mode";

    public static final String DEBEZIUM_MONGODB_COLLECTION_INCLUDE_LIST = "collection.include.list";

    public static final String DEBEZIUM_MONGODB_CONNECT_MAX_ATTEMPTS = "connect.max.attempts";

    public static final String DEBEZIUM_MONGODB_DB_INCLUDE_LIST = "database.include.list";

    public static final String DEBEZIUM_MONGODB_USER = "mongodb.user";

    public static final String DEBEZIUM_MONGODB_PASSWORD = "mongodb.password";

    public static final String DEBEZIUM_MONGODB_SCHEMA_NAME_ADJUSTMENT_MODE = "schema.name.adjustment.mode";

    /**
     * The ORACLE and POSTGRES keys carry no source segment in their text; only the constant names
     * tie them to a source.
     */
    public static final String DEBEZIUM_ORACLE_DB_CONNECTION_ADAPTER = "database.connection.adapter";

    public static final String DEBEZIUM_ORACLE_LOG_MINING_STRATEGY = "log.mining.strategy";

    public static final String DEBEZIUM_POSTGRES_SLOT_NAME = "slot.name";

    public static final String DEBEZIUM_POSTGRES_PLUGIN_NAME = "plugin.name";

    public static final String DEBEZIUM_POSTGRES_PUBLICATION_AUTOCREATE_MODE = "publication.autocreate.mode";

    public static final String DEBEZIUM_POSTGRES_PUBLICATION_NAME = "publication.name";

    //File specific custom config constants
    public static final String FILE_AMAZON_S3_REGION = "amazon.s3.region";

    public static final String FILE_CHARSET = "charset";

    public static final String FILE_COLUMN_NAMES = "column.names";

    public static final String FILE_CONTINUATION_IDENTIFIER = "continuation.identifier";

    public static final String FILE_DELIMITER = "delimiter";

    public static final String FILE_GOOGLE_CLOUD_STORAGE_PROJECT_ID = "google.cloud.storage.project.id";

    public static final String FILE_GZIP_FILE_FORMAT = "gzip.file.format";

    public static final String FILE_HEADER_LINE = "header.line";

    public static final String FILE_INCLUDED_FIELDS = "included.fields";

    public static final String FILE_INCLUDES_HEADER = "includes.header";

    public static final String FILE_INITIAL_OFFSET = "initial.offset";

    /**
     * The constant is FILE_PATH, but the key adds a leading "source." segment: "source.file.path".
     */
    public static final String FILE_PATH = "source.file.path";

    public static final String FILE_QUOTE_CHARACTER = "quote.character";

    public static final String FILE_TYPE = "type";

    //GemFire specific custom config constants
    public static final String GEMFIRE_MULTI_GET_REGISTERED_FUNCTION_ID = "redis-connect-query";

    /**
     * GEMFIRE_MULTI_GET_REGISTERED_FUNCTION_ID just above is a hyphenated identifier rather than a
     * dotted key. This key and the pool keys after it are ordinary dotted setting names.
     */
    public static final String GEMFIRE_FUNCTION_FILTER_BATCH_SIZE = "function.filter.batch.size";

    public static final String GEMFIRE_POOL_FREE_CONNECTION_TIMEOUT = "pool.free.connection.timeout";

    public static final String GEMFIRE_POOL_IDLE_TIMEOUT = "pool.idle.timeout";

    public static final String GEMFIRE_POOL_LOCATOR_HOST = "pool.locator.host";

    public static final String GEMFIRE_POOL_LOCATOR_PORT = "pool.locator.port";

    public static final String GEMFIRE_POOL_LOAD_CONDITIONING_INTERVAL = "pool.load.conditioning.interval";

    public static final String GEMFIRE_POOL_MAX_CONNECTIONS = "pool.max.connections";

    public static final String GEMFIRE_POOL_MIN_CONNECTIONS = "pool.min.connections";

    public static final String GEMFIRE_POOL_MULTIUSER_AUTHENTICATION = "pool.multiuser.authentication";

    public static final String GEMFIRE_POOL_PING_INTERVAL = "pool.ping.interval";

    public static final String GEMFIRE_POOL_PR_SINGLE_HOP_ENABLED = "pool.pr.single.hop.enabled";

    public static final String GEMFIRE_POOL_READ_TIMEOUT = "pool.read.timeout";

    public static final String GEMFIRE_POOL_RETRY_ATTEMPTS = "pool.retry.attempts";

    public static final String GEMFIRE_POOL_SERVER_GROUP = "pool.server.group";

    public static final String GEMFIRE_POOL_SOCKET_BUFFER_SIZE = "pool.socket.buffer.size";

    public static final String GEMFIRE_POOL_SOCKET_CONNECT_TIMEOUT = "pool.socket.connect.timeout";

    public static final String GEMFIRE_POOL_STATISTIC_INTERVAL = "pool.statistic.interval";

    public static final String GEMFIRE_POOL_SUBSCRIPTION_ACK_INTERVAL = "pool.subscription.ack.interval";

    public static final String GEMFIRE_POOL_SUBSCRIPTION_MESSAGE_TRACKING_TIMEOUT = "pool.subscription.message.tracking.timeout";

    public static final String GEMFIRE_POOL_SUBSCRIPTION_REDUNDANCY = "pool.subscription.redundancy";

    public static final String GEMFIRE_POOL_SUBSCRIPTION_TIMEOUT_MULTIPLIER = "pool.subscription.timeout.multiplier";

    /**
     * This is a colon-separated string rather than a dotted setting key, in the same colon style
     * as the names in NamespaceConstants.
     */
    public static final String GEMFIRE_QUEUE_SEQUENCE_ID = "gf:queue:seq";

    //JDBC connector specific constants
    public static final String JDBC_CONNECTION_TIMEOUT = "jdbc.connection.timeout";

    /**
     * All six JDBC_ keys share the "jdbc." prefix, so "jdbc.connection.timeout" stays distinct
     * from the unprefixed "connection.timeout" of MONGODB_CONNECTION_TIMEOUT.
     */
    public static final String JDBC_KEEPALIVE_TIME = "jdbc.keepalive.time";

    public static final String JDBC_IDLE_TIMEOUT = "jdbc.idle.timeout";

    public static final String JDBC_MAX_LIFETIME = "jdbc.max.lifetime";

    public static final String JDBC_MAX_POOL_SIZE = "jdbc.max.pool.size";

    public static final String JDBC_MIN_IDLE = "jdbc.min.idle";

    //MongoDB specific constants
    public static final String MONGODB_AUTH_SOURCE_DATABASE = "mongodb.authsource";

    /**
     * MONGODB_CONNECTION_POOL_MAX_SIZE, MONGODB_CONNECTION_POOL_MIN_SIZE,
     * MONGODB_CONNECTION_TIMEOUT and MONGODB_READ_TIMEOUT have no "mongodb." prefix in their text.
     * MONGODB_AUTH_SOURCE_DATABASE, MONGODB_INVALID_HOSTNAME_ALLOWED and MONGODB_SSL_ENABLED do
     * have it.
     */
    public static final String MONGODB_CONNECTION_POOL_MAX_SIZE = "connection.pool.max.size";

    public static final String MONGODB_CONNECTION_POOL_MIN_SIZE = "connection.pool.min.size";

    public static final String MONGODB_CONNECTION_TIMEOUT = "connection.timeout";

    /**
     * This key extends the "mongodb.ssl." text that it shares with MONGODB_SSL_ENABLED.
     */
    public static final String MONGODB_INVALID_HOSTNAME_ALLOWED = "mongodb.ssl.invalid.hostname.allowed";

    public static final String MONGODB_READ_TIMEOUT = "read.timeout";

    public static final String MONGODB_SSL_ENABLED = "mongodb.ssl.enabled";

    //Redis specific constants
    public static final String REDIS_CONNECTION_URL = "redis.connection.url";

    /**
     * Every REDIS_LETTUCE_ key sits under "redis.connection.", the same prefix as
     * REDIS_CONNECTION_URL.
     */
    public static final String REDIS_LETTUCE_SUSPEND_RECONNECT_ON_PROTOCOL_FAILURE = "redis.connection.suspend.reconnect.on.protocol.failure";

    public static final String REDIS_LETTUCE_CONNECTION_AUTO_RECONNECT = "redis.connection.auto.reconnect";

    public static final String REDIS_LETTUCE_CONNECTION_TIMEOUT_DURATION = "redis.connection.timeout.duration";

    public static final String REDIS_LETTUCE_CONNECTION_INSECURE = "redis.connection.insecure";

    /**
     * This key is camel-cased ("sslEnabled"), unlike its dotted neighbours. Because string
     * comparison is case-sensitive, "redis.connection.sslenabled" would be a different key.
     */
    public static final String REDIS_LETTUCE_CONNECTION_SSL_ENABLED = "redis.connection.sslEnabled";

    /**
     * The four JAVA_ store keys carry no "redis." prefix even though they sit in the Redis group.
     * Each store pairs a file path key with a type key.
     */
    public static final String JAVA_TRUST_STORE_FILE_PATH = "truststore.file.path";

    public static final String JAVA_TRUST_STORE_TYPE = "truststore.type";

    public static final String JAVA_KEY_STORE_FILE_PATH = "keystore.file.path";

    public static final String JAVA_KEY_STORE_TYPE = "keystore.type";

    public static final String REDIS_DOMAIN_STRATEGY = "domain.strategy";

    /**
     * This key and the next two use "redis.streams.". The eviction and depth keys further down use
     * "redis.broker." instead, despite their REDIS_STREAMS_ constant names.
     */
    public static final String REDIS_STREAMS_MAX_LENGTH = "redis.streams.max.length";

    public static final String REDIS_STREAMS_PASSTHROUGH_SOURCE_TX_TIME_ENABLED = "redis.streams.passthrough.source.tx.time.enabled";

    public static final String REDIS_STREAMS_SINK_PARTITIONS = "redis.streams.sink.partitions";

    /**
     * REDIS_WAIT_TIMEOUT and REDIS_WAIT_TIMEOUT_STOP_JOB_ENABLED extend this key's "redis.wait."
     * text, so a prefix match on it returns all three.
     */
    public static final String REDIS_WAIT_ENABLED = "redis.wait.enabled";

    public static final String REDIS_WAIT_TIMEOUT = "redis.wait.timeout";

    public static final String REDIS_WAIT_TIMEOUT_STOP_JOB_ENABLED = "redis.wait.timeout.stop.job.enabled";

    public static final String REDIS_STREAMS_EVICTION_STRATEGY = "redis.broker.eviction.strategy";

    public static final String REDIS_STREAMS_EVICTION_SCHEDULED_INTERVAL = "redis.broker.eviction.scheduled.interval";

    /**
     * This int default pairs by name with the REDIS_STREAMS_EVICTION_SCHEDULED_INTERVAL key above;
     * this class does not fix its unit.
     */
    public static final int REDIS_STREAMS_EVICTION_SCHEDULED_INTERVAL_DEFAULT = 10;

    public static final String REDIS_STREAMS_EVICTION_THRESHOLD = "redis.broker.eviction.threshold";

    /**
     * 32 * 1024 is a constant expression that evaluates to 32768. It is declared before
     * REDIS_STREAMS_MAX_DEPTH, the key it pairs with by name.
     */
    public static final int REDIS_STREAMS_MAX_DEPTH_DEFAULT = 32 * 1024;

    public static final String REDIS_STREAMS_MAX_DEPTH = "redis.broker.max.queue.depth";

    //Splunk specific constants
    public static final String SPLUNK_HTTP_HEADERS_KEY = "httpHeaders";

    public static final String SPLUNK_SOURCE_TIME_FIELD_NAME = "source.time.field.name";

    public static final String SPLUNK_SOURCE_TIME_SEQUENCE_FIELD_NAME = "source.time.sequence.field.name";

    public static final String SPLUNK_FORWARDER_AUTHORIZATION_STORED_IN_CREDS_FILE = "authorization.stored.in.credentials.file";

    public static final String SPLUNK_FORWARDER_DESTINATION_URL = "splunk.forwarder.destination.url";

    /**
     * The five SPLUNK_FORWARDER_HTTP_POST_ keys share the "http.post." prefix and have no
     * "splunk." segment. Among the SPLUNK_ keys, only SPLUNK_FORWARDER_DESTINATION_URL has that
     * segment.
     */
    public static final String SPLUNK_FORWARDER_HTTP_POST_MAX_RETRY_ATTEMPTS = "http.post.max.retry.attempts";

    public static final String SPLUNK_FORWARDER_HTTP_POST_MAX_RETRY_DURATION = "http.post.max.retry.duration";

    public static final String SPLUNK_FORWARDER_HTTP_POST_RETRY_DELAY_FACTOR = "http.post.retry.delay.factor";

    public static final String SPLUNK_FORWARDER_HTTP_POST_RETRY_DELAY_INTERVAL = "http.post.retry.delay.interval";

    public static final String SPLUNK_FORWARDER_HTTP_POST_RETRY_MAX_DELAY_INTERVAL = "http.post.retry.max.delay.interval";
}
