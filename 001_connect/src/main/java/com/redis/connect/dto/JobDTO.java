/*
 * Describes one job: a validated name, partition counts, and nested source and pipeline settings.
 * Validation cascades into the nested objects through @Valid. Both nested getters create an empty
 * object on first access, so callers and toString never see null for them. Setters store values
 * without checking the constraints, which apply only when a validator runs.
 */
package com.redis.connect.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public class JobDTO {

    @NotEmpty
    @Size(min = 4, max = 50)
    @Pattern(
        regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
        message = "must not be blank and must not contain special characters ^^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
    private String jobName;

    /**
     * Defaults to 1, the lowest value the constraint accepts, so an unconfigured job passes
     * validation with a single partition.
     */
    @Min(1)
    private int partitions = 1;

    /**
     * Zero is the default and the lowest accepted value; toString does not print this field.
     */
    @Min(0)
    private int maxPartitionsPerClusterMember = 0;

    @Valid
    private JobSourceDTO source;

    @Valid
    private JobPipelineDTO pipeline;

    public JobDTO() {}

    /**
     * @return the source
     */
    public JobSourceDTO getSource() {

        if (this.source == null)
            this.source = new JobSourceDTO();

        return this.source;

    }

    /**
     * @return the pipeline
     */
    public JobPipelineDTO getPipeline() {

        if (this.pipeline == null)
            this.pipeline = new JobPipelineDTO();

        return this.pipeline;

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Job {");
        sb.append(" jobName=").append(this.jobName);
        sb.append(", partitions=").append(this.partitions);
        // Calling the getters here, rather than reading the fields, creates empty nested objects
        // when none were set.
        sb.append(", ").append(this.getSource().toString());
        sb.append(", ").append(this.getPipeline().toString());
        sb.append(" }");

        return sb.toString();

    }

    /**
     * @return the jobName
     */
    public String getJobName() {

        return this.jobName;

    }

    public int getPartitions() {

        return this.partitions;

    }

    public int getMaxPartitionsPerClusterMember() {

        return this.maxPartitionsPerClusterMember;

    }

    /** Setter Methods */

    public void setJobName(String jobName) {

        this.jobName = jobName;

    }

    public void setPartitions(int partitions) {

        this.partitions = partitions;

    }

    public void setMaxPartitionsPerClusterMember(int maxPartitionsPerClusterMember) {

        this.maxPartitionsPerClusterMember = maxPartitionsPerClusterMember;

    }

    /**
     * @param source the source to set
     */
    public void setSource(JobSourceDTO source) {

        this.source = source;

    }

    /**
     * @param pipeline the pipeline to set
     */
    public void setPipeline(JobPipelineDTO pipeline) {

        this.pipeline = pipeline;

    }

}
