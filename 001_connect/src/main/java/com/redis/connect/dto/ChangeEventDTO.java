package com.redis.connect.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One change event read from a source, with optional nested dependent events. Instances are
 * mutable and can be reset with clear() for reuse.
 */
public class ChangeEventDTO {

    private boolean valid;
    private String  key;
    private String  operation;

    private String schemaAndTableName;

    private long publishPipelineTime;

    /**
     * The constraints on these fields are checked only when a Bean Validation validator runs. The
     * setters store any value, including negatives.
     */
    @PositiveOrZero
    private long sourceTxTime;

    @PositiveOrZero
    private long sourceTxSequence;

    private Object valueBlob;

    /**
     * The type-use constraints apply to each key and each value when container elements are
     * validated, not to the map reference itself.
     */
    private Map<@NotEmpty String, @NotNull Object> values;

    private Map<@NotEmpty String, @NotEmpty String> checkpoint;

    private List<@NotNull ChangeEventDTO> dependentChangeEvents;

    private boolean everyDependentChangeEventTransactionSupported;

    public ChangeEventDTO() {}

    /**
     * Restores every field to the state of a newly constructed instance, so a reused object
     * carries nothing over from the previous event. Any field added to the class must also be
     * reset here.
     */
    public void clear() {

        this.valid                                   = false;
        this.key                                     = null;
        this.operation                               = null;
        this.schemaAndTableName                      = null;
        this.publishPipelineTime                     = 0;
        this.sourceTxTime                            = 0;
        this.sourceTxSequence                        = 0;
        this.valueBlob                               = null;
        this.values                                  = null;
        this.checkpoint                              = null;
        this.dependentChangeEvents                   = null;
        this.everyDependentChangeEventTransactionSupported = false;

    }

    /**
     * Creates the checkpoint map on first access, so this never returns null, even after clear().
     * The returned map is the live field, so entries a caller adds stay on this event. getValues
     * and getDependentChangeEvents do not do this and may return null.
     */
    public Map<String, String> getCheckpoint() {

        if (this.checkpoint == null)
            this.checkpoint = new HashMap<String, String>();

        return this.checkpoint;

    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("ChangeEvent {");
        sb.append(" isValid=").append(this.valid);
        sb.append(", key=").append(this.key);
        sb.append(", operation=").append(this.operation);
        sb.append(", schemaAndTableName=").append(this.schemaAndTableName);
        sb.append(", operation=").append(this.operation);
        sb.append(", publishPipelineTime=").append(this.publishPipelineTime);
        sb.append(", sourceTxTime=").append(this.sourceTxTime);
        sb.append(", sourceTxSequence=").append(this.sourceTxSequence);
        sb.append(", valueBlob=").append(this.valueBlob);

        if (this.values != null && !this.values.isEmpty()) {
            sb.append(", Values { ");
            for (String key: this.values.keySet()) {
                sb.append(key).append("=").append(this.values.get(key)).append(", ");
            }
            // Each entry ends with ", ", and dropping the last two characters removes the final
            // separator, e.g. "a=1, b=2, " becomes "a=1, b=2". This branch runs only for a
            // non-empty map, so there is always a separator to remove.
            sb.setLength(sb.length() - 2);
            sb.append(" }");
        }
        else
            sb.append(", Values=NONE");

        // Checks the field directly instead of calling getCheckpoint, so printing never installs
        // an empty map.
        if (this.checkpoint != null && !this.checkpoint.isEmpty()) {
            sb.append(", Checkpoint { ");
            for (String key: this.checkpoint.keySet()) {
                sb.append(key).append("=").append(this.checkpoint.get(key)).append(", ");
            }
            sb.setLength(sb.length() - 2);
            sb.append(" }");
        }
        else
            sb.append(", Checkpoint=NONE");

        if (this.dependentChangeEvents != null && !this.dependentChangeEvents.isEmpty()) {
            sb.append(", DependentChangeEvents { ");
            // Each nested event prints through its own toString, so the output grows with nesting
            // depth. A list that leads back to an enclosing event would recurse without end.
            for (ChangeEventDTO dependentChangeEvent: this.dependentChangeEvents) {
                sb.append(dependentChangeEvent).append(", ");
            }
            sb.setLength(sb.length() - 2);
            sb.append(" }");
        }
        else
            sb.append(", DependentChangeEvents=NONE");

        sb.append(" isEveryDependentChangeEventTransactionSupported=").append(this.everyDependentChangeEventTransactionSupported);
        sb.append(" }");

        return sb.toString();

    }

    /**
     * @return {@code true}, if this change event is valid
     */
    public boolean isValid() {

        return this.valid;

    }

    /**
     * @return the key for the change event
     */
    public String getKey() {

        return this.key;

    }

    /**
     * @return the operation attribute for the change event
     */
    public String getOperation() {

        return this.operation;

    }

    /**
     * @return the schema and table name attribute for the change event
     */
    public String getSchemaAndTableName() {

        return this.schemaAndTableName;

    }

    /**
     * @return the publish pipeline time of the change event
     */
    public long getPublishPipelineTime() {

        return this.publishPipelineTime;

    }

    /**
     * @return the time of the transaction in the source database
     */
    public long getSourceTxTime() {

        return this.sourceTxTime;

    }

    /**
     * @return the sequence number of the transaction in the source database
     */
    public long getSourceTxSequence() {

        return this.sourceTxSequence;

    }

    /**
     * @return the value of this change event
     */
    public Object getValueBlob() {

        return this.valueBlob;

    }

    /**
     * @return the key-value pairs for this change event
     */
    public Map<@NotEmpty String, @NotNull Object> getValues() {

        return this.values;

    }

    /**
     * @return the collection of nested change events
     */
    public List<@NotNull ChangeEventDTO> getDependentChangeEvents() {

        return this.dependentChangeEvents;

    }

    /**
     * @return TRUE if every dependent change event supports transactions
     */
    public boolean isEveryDependentChangeEventTransactionSupported() {

        return this.everyDependentChangeEventTransactionSupported;

    }

    /** Setter Methods */

    /**
     * @param valid the isValid to set
     */
    public void setValid(boolean valid) {

        this.valid = valid;

    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {

        this.key = key;

    }

    /**
     * @param operation the operation to set
     */
    public void setOperation(String operation) {

        this.operation = operation;

    }

    /**
     * @param schemaAndTableName the schemaAndTableName to set
     */
    public void setSchemaAndTableName(String schemaAndTableName) {

        this.schemaAndTableName = schemaAndTableName;

    }

    /**
     * @param publishPipelineTime the publishPipelineTime to set
     */
    public void setPublishPipelineTime(long publishPipelineTime) {

        this.publishPipelineTime = publishPipelineTime;

    }

    /**
     * @param sourceTxTime the sourceTxTime to set
     */
    public void setSourceTxTime(long sourceTxTime) {

        this.sourceTxTime = sourceTxTime;

    }

    /**
     * @param sourceTxSequence the sourceTxSequence to set
     */
    public void setSourceTxSequence(long sourceTxSequence) {

        this.sourceTxSequence = sourceTxSequence;

    }

    /**
     * @param valueBlob the valueBlob to set
     */
    public void setValueBlob(Object valueBlob) {

        this.valueBlob = valueBlob;

    }

    /**
     * @param values the values to set
     */
    public void setValues(Map<@NotEmpty String, @NotNull Object> values) {

        this.values = values;

    }

    /**
     * @param checkpoint the checkpoint to set
     */
    public void setCheckpoint(Map<@NotEmpty String, @NotEmpty String> checkpoint) {

        this.checkpoint = checkpoint;

    }

    /**
     * @param dependentChangeEvents the dependentChangeEvents to set
     */
    public void setDependentChangeEvents(List<@NotNull ChangeEventDTO> dependentChangeEvents) {

        this.dependentChangeEvents = dependentChangeEvents;

    }

    /**
     * @param everyDependentChangeEventTransactionSupported the everyDependentChangeEventTransactionSupported to set
     */
    public void setEveryDependentChangeEventTransactionSupported(boolean everyDependentChangeEventTransactionSupported) {

        this.everyDependentChangeEventTransactionSupported = everyDependentChangeEventTransactionSupported;

    }

}
