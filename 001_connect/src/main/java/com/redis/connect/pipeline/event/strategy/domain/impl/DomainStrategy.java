/*
 * Defines the shared contract and factory for domain strategies, which each turn a change event
 * and its key into a map, a string or a string array. DomainStrategyBuilder picks the subclass by
 * an exact, case-sensitive match on a STRATEGY name and passes on the pass-through flag.
 * Subclasses read that flag through isPassThroughSourceTxTimeEnabled to decide whether source
 * transaction time and sequence go into their output. The message body constants name the fields
 * written into the array forms.
 */
package com.redis.connect.pipeline.event.strategy.domain.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.dto.ChangeEventDTO;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class DomainStrategy
{

    /**
     * A single ObjectMapper shared by every strategy instance for JSON writing and parsing.
     */
    public static ObjectMapper mapper =new ObjectMapper();

    /**
     * Holds the names of all four STRATEGY values, so a configured strategy string can be checked
     * before building.
     */
    public static final Set<String> supportedDomainStrategies = Stream.of(STRATEGY.DICTIONARY.name(),
            STRATEGY.KEY_ONLY.name(), STRATEGY.MESSAGE_BROKER.name(), STRATEGY.STRING.name()).collect(Collectors.toSet());

    /** Constants for static message body fields used by message broker. */
    public static final String MESSAGE_BODY_KEY = "key";
    public static final String MESSAGE_BODY_OPERATION = "op";
    /**
     * These carry the same text as TimeSequenceStrategy.TIMESTAMP and SEQUENCE_ID, so message body
     * field names and checkpoint keys match.
     */
    public static final String MESSAGE_BODY_SOURCE_TX_TIME = "src:tx:time";
    public static final String MESSAGE_BODY_SOURCE_TX_SEQ = "src:tx:seq";
    public static final String MESSAGE_BODY_FIELDS = "fields";

    private boolean passThroughSourceTxTimeEnabled;

    public DomainStrategy(boolean passThroughSourceTxTimeEnabled) {
        this.passThroughSourceTxTimeEnabled = passThroughSourceTxTimeEnabled;
    }

    public abstract Map<String, Object> getValuesAsMap(ChangeEventDTO changeEvent, String key) throws Exception;

    public abstract String getValuesAsString(ChangeEventDTO changeEvent, String key) throws Exception;

    public abstract String[] getValuesAsStringArray(ChangeEventDTO changeEvent, String key) throws Exception;

    public boolean isPassThroughSourceTxTimeEnabled() {
        return passThroughSourceTxTimeEnabled;
    }

    public enum STRATEGY {
        DICTIONARY,
        KEY_ONLY,
        MESSAGE_BROKER,
        STRING;
    }

    public static class DomainStrategyBuilder {

        private String strategy;

        /**
         * Stays false unless passThroughSourceTxTimeEnabled(boolean) is called before build.
         */
        private boolean passThroughSourceTxTimeEnabled;

        public DomainStrategyBuilder(String strategy) {
            this.strategy = strategy;
        }

        public DomainStrategyBuilder passThroughSourceTxTimeEnabled(boolean passThroughSourceTxTimeEnabled) {
            this.passThroughSourceTxTimeEnabled = passThroughSourceTxTimeEnabled;
            return this;
        }

        public DomainStrategy build() {

            if (STRATEGY.MESSAGE_BROKER.name().equals(strategy)){
                return new MessageBrokerDomainStrategy(this.passThroughSourceTxTimeEnabled);
            }else if (STRATEGY.KEY_ONLY.name().equals(strategy)){
                return new KeyOnlyDomainStrategy(this.passThroughSourceTxTimeEnabled);
            }else if(STRATEGY.STRING.name().equals(strategy)){
                return new StringDomainStrategy(this.passThroughSourceTxTimeEnabled);
            }else {
                return new DictionaryDomainStrategy(this.passThroughSourceTxTimeEnabled);
            }

        }
    }
}
