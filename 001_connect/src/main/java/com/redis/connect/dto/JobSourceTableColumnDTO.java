/*
 * Describes one column mapping in a table's column list. It names the source column and the target
 * column it feeds, a type name, whether the column is part of the target key, and per-column flags
 * and formats. Its constraints take effect when a Jakarta validator reaches it, for example
 * through the element constraints on the column list in JobSourceDTO.Table.
 */
package com.redis.connect.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

public class JobSourceTableColumnDTO {
    /**
     * Defaults to false. Setting it to true marks this column as part of the target key.
     */
    private boolean targetKey = false;
    @NotEmpty(message = "must not be blank")
    private String targetColumn;
    @NotEmpty(message = "must not be blank")
    private String sourceColumn;
    @Pattern(regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]+$", message = "must not be blank and must not contain special characters ^[^\\s<>(){}\\[\\]'\"/\\\\/;`!@#$%&*|]+$")
    private String type = "STRING";
    private boolean changedColumnOnlyEnabled = false;
    private boolean passThroughEnabled = true;
    /**
     * A primitive with no constraint, so an unset index reads as 0.
     */
    private int index;
    /**
     * Null unless set; no format is checked here.
     */
    private String dateFormat;
    /**
     * Defaults to the empty string rather than null.
     */
    private String nullFormat = "";

    /**
     * Shows sourceColumn before targetColumn. Unset strings print as "null", while nullFormat
     * prints as nothing when left at its empty default.
     */
    @Override
    public String toString() {
        return "JobSourceTableColumn { targetKey=" + targetKey +
                ", sourceColumn=" + sourceColumn +
                ", targetColumn=" + targetColumn +
                ", type=" + type +
                ", changedColumnOnlyEnabled=" + changedColumnOnlyEnabled +
                ", passThroughEnabled=" + passThroughEnabled +
                ", index=" + index +
                ", dateFormat=" + dateFormat +
                ", nullFormat=" + nullFormat + " }";
    }

    public boolean isTargetKey() {
        return targetKey;
    }

    public String getTargetColumn() {
        return targetColumn;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public String getType() {
        return type;
    }

    public boolean isChangedColumnOnlyEnabled() {
        return changedColumnOnlyEnabled;
    }

    public boolean isPassThroughEnabled() {
        return passThroughEnabled;
    }

    public int getIndex() {
        return index;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getNullFormat() {
        return nullFormat;
    }


    public void setTargetKey(boolean targetKey) {
        this.targetKey = targetKey;
    }

    public void setTargetColumn(String targetColumn) {
        this.targetColumn = targetColumn;
    }

    public void setSourceColumn(String sourceColumn) {
        this.sourceColumn = sourceColumn;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setChangedColumnOnlyEnabled(boolean changedColumnOnlyEnabled) {
        this.changedColumnOnlyEnabled = changedColumnOnlyEnabled;
    }

    public void setPassThroughEnabled(boolean passThroughEnabled) {
        this.passThroughEnabled = passThroughEnabled;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setNullFormat(String nullFormat) {
        this.nullFormat = nullFormat;
    }
}
