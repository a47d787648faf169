/*
 * Describes one metric: a key checked against empty values and special characters, a retention
 * period in hours, a counter and string tags. count and tags are created on first get when absent,
 * so incrementing the returned AtomicLong or putting into the returned map changes this metric.
 */
package com.redis.connect.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MetricDTO {
    @NotEmpty
    @Pattern(regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$", message = "must not be blank and must not contain special characters ^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$")
    private String key;
    /**
     * A primitive, so it is 0 when unset; negative values fail validation.
     */
    @PositiveOrZero
    private long retentionInHours;
    /**
     * Held by reference, so setCount replaces the counter. Anyone still holding the old AtomicLong
     * then updates an object this metric no longer reads.
     */
    private AtomicLong count;
    /**
     * When validated, each key and each value must be non-empty. The map itself may be null, and
     * getTags then supplies an empty one.
     */
    private Map<@NotEmpty String, @NotEmpty String> tags;

    public AtomicLong getCount() {
        if (count == null) {
            this.count = new AtomicLong(0L);
        }
        return count;
    }

    public Map<String, String> getTags() {
        if (tags == null) {
            this.tags = new HashMap<>();
        }
        return tags;
    }

    public String getKey() {
        return key;
    }

    public long getRetentionInHours() {
        return retentionInHours;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setRetentionInHours(long retentionInHours) {
        this.retentionInHours = retentionInHours;
    }

    public void setCount(AtomicLong count) {
        this.count = count;
    }

    public void setTags(Map<@NotEmpty String, @NotEmpty String> tags) {
        this.tags = tags;
    }
}
