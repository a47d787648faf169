/*
 * Turns a source change event into a ChangeEventDTO held in the Disruptor ring buffer: subclasses
 * decode the source format, and this class builds the target key, operation and values from the
 * job's table configuration. transform clears the reused event, stamps time sequence and
 * checkpoint data, resolves the table and hands off to transformChangeEvent. populateChangeEvent
 * routes by operation char to the insert, update or delete helpers, and each of them ends in
 * configureProcessedChangeEvent. transform stores the time sequence strategy and the table lookup
 * name in fields, and the helpers read them later while the same event is being built.
 */
package com.redis.connect.pipeline.event.transformer.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.dto.JobSourceTableColumnDTO;
import com.redis.connect.exception.InvalidChangeEventException;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.event.strategy.sequence.impl.TimeSequenceStrategy;
import com.redis.connect.pipeline.event.transformer.ChangeEventTransformer;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseChangeEventTransformer<I> implements ChangeEventTransformer<ChangeEventDTO, I> {
  
  protected static final Logger LOGGER                            =  LoggerFactory.getLogger("redis-connect");
  private static final Logger LOGGER_PIPELINE                     =  LoggerFactory.getLogger("redis-connect-pipeline");

  /**
   * Used only in log messages, to show which JVM handled an event.
   */
  protected static final String instanceId                        =  ManagementFactory.getRuntimeMXBean().getName(); //name of the running JVM
  protected final ObjectMapper objectMapper                       =  new ObjectMapper();;

  /**
   * Operation codes returned by getOperation; populateChangeEvent treats create and insert alike
   * and has no case for read.
   */
  protected static final char OPERATION_TYPE_CREATE               =  'c';
  protected static final char OPERATION_TYPE_READ                 =  'r';
  protected static final char OPERATION_TYPE_UPDATE               =  'u';
  protected static final char OPERATION_TYPE_DELETE               =  'd';
  protected static final char OPERATION_TYPE_INSERT               =  'i';

  protected String jobId;
  protected JobSourceDTO jobSourceDTO;
  protected ChangeEventProcessor<ChangeEventDTO,I> preProcessor;
  protected ChangeEventProcessor<ChangeEventDTO,I> postProcessor;
  /**
   * Names of tables that sent events but are not configured; it exists so the warning is logged
   * once per table name, and entries are never removed.
   */
  protected Set<String> blackListedTables                         =  new HashSet<String>();

  /**
   * Both are set by transform for each event and read by the private helpers, so they describe the
   * event currently being transformed.
   */
  private String tableLookupName;
  private TimeSequenceStrategy timeSequenceStrategy;

  protected BaseChangeEventTransformer(String jobId, JobSourceDTO jobSourceDTO)
  {
    this.jobId                   =   jobId;
    this.jobSourceDTO            =   jobSourceDTO;
  }

  /**
   * The Disruptor calls this to preallocate ring buffer slots, and those same objects are reused
   * for every later event, which is why transform clears them first.
   */
  @Override
  public ChangeEventDTO newInstance() {return new ChangeEventDTO();}

  /**
   * Lets subclasses add source-specific position data to the event's checkpoint map; it is called
   * after the time sequence is stamped and before the operation is read.
   */
  protected abstract void addCustomCheckpointAttributes(Map<String,String> checkPoint, I sourceChangeEvent, Object[] vars);

  protected abstract TimeSequenceStrategy getTimeSequenceStrategy(Object[] vars);

  /**
   * The returned name is used both as the key into the job's table map and as the schema-and-table
   * name written to the event and to any dependent delete.
   */
  protected abstract String getTableLookupName(Object[] vars);

  protected abstract char getOperation(I sourceChangeEvent) throws ValidationException;

  /**
   * Returns false for an unsupported operation, which transform only logs at debug;
   * populateChangeEvent is the shared routine available to it for building the key and values.
   */
  protected abstract boolean transformChangeEvent(ChangeEventDTO changeEvent, I sourceChangeEvent, JobSourceDTO.Table table, String tableName, char operation) throws Exception;

  @Override
  public void transform(ChangeEventDTO changeEvent, long sequence, Object... args) throws RedisConnectException
  {
    try
      {
  
        // The slot still holds the previous event's data, so it must be cleared before anything is
        // written.
        changeEvent.clear();
  
        I sourceChangeEvent                            =  (I)args[0];
  
        // args[1] must be an Object[] of source-specific values passed to every abstract hook; any
        // other type fails the cast and is wrapped as InvalidChangeEventException.
        Object[] vars                                  =  (Object[])args[1];
  
        // Kept in the field because deleteExistingKeyColumn later uses the same strategy to stamp
        // the dependent delete event.
        timeSequenceStrategy                           = getTimeSequenceStrategy(vars);
  
        timeSequenceStrategy.populateChangeEventWithTimeSequence(changeEvent);
  
        // The publish time is recorded only when the strategy supplied a non-zero source
        // transaction time.
        if(changeEvent.getSourceTxTime() != 0)
          changeEvent.setPublishPipelineTime(System.currentTimeMillis());
  
        addCustomCheckpointAttributes(changeEvent.getCheckpoint(),sourceChangeEvent,vars);
  
        char operation                                 = getOperation(sourceChangeEvent);
  
        tableLookupName                                = getTableLookupName(vars);
        
        // A missing entry means the table is not part of the job configuration.
        JobSourceDTO.Table table                       = jobSourceDTO.getTables().get(tableLookupName);
        if(table != null) 
          {
            boolean isSupportedOperation =  transformChangeEvent(changeEvent, sourceChangeEvent, table, tableLookupName, operation);
            
            if(!isSupportedOperation)
              {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Instance: {} JobId: {} ignored Operation: {} with Sequence: {} from Table: {}",instanceId,jobId,operation,sequence,tableLookupName);
              }
          } 
        else if(!blackListedTables.contains(tableLookupName))
          {
            // Only the first event from an unconfigured table logs this warning; later ones are
            // skipped quietly through blackListedTables.
            LOGGER.warn("InstanceId: {} JobId: {} encountered change event from Table: {}, however since it is not configured, all change events from this table will be ignored in the future",instanceId, jobId, tableLookupName);
            blackListedTables.add(tableLookupName);
          }
  
          if (LOGGER.isDebugEnabled()) 
            {
              LOGGER.debug("Instance: {} JobId: {} transformed change event from Table: {} with Sequence: {} Operation: {} and Key: {}",instanceId,jobId,tableLookupName,sequence,operation,changeEvent.getKey());
              
              if(changeEvent.getDependentChangeEvents() != null) 
                {
                  for(ChangeEventDTO dependentChangeEvent : changeEvent.getDependentChangeEvents())
                    {
                      LOGGER.debug("Instance: {} JobId: {} transformed dependent change event from Table: {} with Sequence: {} Operation: {} and Key: {}",instanceId,jobId,tableLookupName,sequence,operation,dependentChangeEvent.getKey());
                    }
                }
            }
          // Reached for supported, unsupported and unconfigured cases alike; only an exception
          // skips this step.
          changeEvent.setValid(true);
      
      }
    catch(ValidationException rcve)
    {
        // Validation failures propagate unchanged instead of being wrapped below.
        throw rcve;
    }
    catch(Exception e)
      {
        String offset                                  = "UNKNOWN";
        Map<String,String> checkpoint                  = changeEvent.getCheckpoint();
        if(changeEvent != null && checkpoint != null)
        {
          try
          {
            // Adds the current time to the event's own checkpoint map if it is absent, so the
            // reported offset carries a timestamp.
            if(!checkpoint.containsKey("connect:timestamp"))
              checkpoint.put("connect:timestamp", String.valueOf(System.currentTimeMillis()));

            offset                                     = objectMapper.writeValueAsString(checkpoint);
          }
          catch(JsonProcessingException jpe)
            {
              // Falls back to the map's toString form when JSON serialization fails.
              offset                               = String.valueOf(changeEvent.getCheckpoint());
            }
          
        }

        throw new InvalidChangeEventException(e,"Failed to transform change event with Checkpoint: "+offset);
      }
  }

  /**
   * Joins the key parts with ':'; for example, with the prefix enabled, table inv.emp and key
   * column values 5 and x give inv.emp:5:x, and an empty list gives an empty key.
   */
  private void configureProcessedChangeEvent(ChangeEventDTO changeEvent, String operation, Map<String,Object> canonicalKeyValueModel, List<String> targetKeyBuilder)
  {
    StringBuilder key                                         = new StringBuilder();
    key.append(targetKeyBuilder.stream().collect(Collectors.joining(":")));

    changeEvent.setKey(key.toString());
    changeEvent.setOperation(operation);
    changeEvent.setSchemaAndTableName(tableLookupName);
    changeEvent.setValues(canonicalKeyValueModel);  

    if(LOGGER_PIPELINE.isDebugEnabled()) LOGGER_PIPELINE.debug("Instance: {} JobId: {} TRANSFORMER - Key: {} Table: {} Operation: {} Checkpoint: {}",instanceId, jobId, changeEvent.getKey(), changeEvent.getSchemaAndTableName(),changeEvent.getOperation(),changeEvent.getCheckpoint());
  }

  /**
   * Each target key column adds its current value in column order, then non-pass-through columns
   * are dropped from the values; with row-index-as-key enabled, key columns are dropped even when
   * pass-through. Example: id is a pass-through key, note is not pass-through, and the values are
   * {id=1, note=a, x=2}; the key is 1 and the values become {id=1, x=2}.
   */
  private void processInsertChangeEvent(ChangeEventDTO changeEvent, JobSourceDTO.Table table, Map<String,Object> canonicalKeyValueModel, List<String> targetKeyBuilder)
  {
    for (JobSourceTableColumnDTO tableColumn : table.getColumns())
      {
        if(tableColumn.isTargetKey())
          {
            targetKeyBuilder.add(String.valueOf(canonicalKeyValueModel.get(tableColumn.getTargetColumn())));

            if(table.getInitialLoad().isRowIndexUsedAsTargetKeyEnabled())
              canonicalKeyValueModel.remove(tableColumn.getTargetColumn());
          }

        if(!tableColumn.isPassThroughEnabled())
          canonicalKeyValueModel.remove(tableColumn.getTargetColumn());
      }

    configureProcessedChangeEvent(changeEvent, "C", canonicalKeyValueModel, targetKeyBuilder);
  }

  /**
   * Returns true when any target key column appears in changedColumnTracker; a null tracker means
   * no column counts as changed, and columns with neither a new nor an old value are skipped
   * entirely.
   */
  private boolean gatherUpdateTableColumns(JobSourceDTO.Table table, Map<String,Object> canonicalKeyValueModel, Map<String,Object> canonicalKeyValueBeforeModel, Set<String> changedColumnTracker, List<String>targetKeyBuilder, List<String>oldKeyValues)
  {    
    boolean keyColumnChanged = Boolean.FALSE;
    for (JobSourceTableColumnDTO tableColumn : table.getColumns())
      {
        Object columnValue        = canonicalKeyValueModel.get(tableColumn.getTargetColumn());
        Object columnBeforeValue  = null;

        if(canonicalKeyValueBeforeModel != null)
          columnBeforeValue = canonicalKeyValueBeforeModel.get(tableColumn.getTargetColumn());

        if(columnValue == null && columnBeforeValue == null)
          continue;
                
        boolean hasColumnChanged = false;
        if(changedColumnTracker != null)
          hasColumnChanged = changedColumnTracker.contains(tableColumn.getTargetColumn());

        if(tableColumn.isTargetKey()) 
          {
            targetKeyBuilder.add(String.valueOf(columnValue));

            //capture the old column value if primary key has changed, so that we can use this to delete the existing row 
            if(table.isDeleteOnPrimaryKeyUpdateEnabled() && oldKeyValues != null)
              oldKeyValues.add(hasColumnChanged == true ? String.valueOf(columnBeforeValue) : String.valueOf(columnValue));

            if(hasColumnChanged)
              keyColumnChanged = true;
          }

        if(!tableColumn.isPassThroughEnabled())
          canonicalKeyValueModel.remove(tableColumn.getTargetColumn());
      }

    return keyColumnChanged;
  }

  private void deleteExistingKeyColumn(ChangeEventDTO changeEvent, Map<String,Object> canonicalKeyValueModel, List<String>oldKeyValues)
  {
    //create a dependent dup change event for the old key which will delete the key itself right before inserting the updated key

    StringBuilder oldKey = new StringBuilder();
    if(oldKeyValues != null)
      oldKey.append(oldKeyValues.stream().collect(Collectors.joining(":")));   

    // The dependent event carries the old key and operation D, with the same table name, values
    // and checkpoint as the main event.
    ChangeEventDTO dependentChangeEvent = new ChangeEventDTO();
    dependentChangeEvent.setKey(oldKey.toString());
    dependentChangeEvent.setOperation("D");
    dependentChangeEvent.setSchemaAndTableName(tableLookupName);
    dependentChangeEvent.setValues(canonicalKeyValueModel);
    dependentChangeEvent.setCheckpoint(changeEvent.getCheckpoint());

    // calculateSequence is called with the main event's source transaction time before the
    // dependent event is stamped, so its time sequence comes from that call.
    timeSequenceStrategy.calculateSequence(changeEvent.getSourceTxTime());
    timeSequenceStrategy.populateChangeEventWithTimeSequence(dependentChangeEvent);

    //validate dependent change event
    dependentChangeEvent.isValid();

    // Any dependent events set earlier are replaced by this single delete.
    changeEvent.setDependentChangeEvents(Arrays.asList(dependentChangeEvent));
        
    if(LOGGER_PIPELINE.isDebugEnabled()) LOGGER_PIPELINE.debug("Instance: {} JobId: {} TRANSFORMER - Key: {} Table: {} Operation: {} Checkpoint: {} - source changed its primary key, so the existing key in the target will be deleted before inserting the new key",instanceId, jobId, dependentChangeEvent.getKey(), dependentChangeEvent.getSchemaAndTableName(),dependentChangeEvent.getOperation(),dependentChangeEvent.getCheckpoint());
  }

  /**
   * Example with the table prefix and delete-on-key-update enabled, table emp, and key id changed
   * from 5 to 7: targetKeyBuilder yields emp:7 and oldKeyValues yields emp:5, so a dependent D for
   * emp:5 is attached to the U for emp:7.
   */
  private void processUpdateChangeEvent(ChangeEventDTO changeEvent, String tableName, JobSourceDTO.Table table, Map<String,Object> canonicalKeyValueModel, Map<String,Object> canonicalKeyValueBeforeModel, Set<String> changedColumnTracker, List<String> targetKeyBuilder)
  {
    boolean keyColumnChanged = Boolean.FALSE;
    // Stays null, so no old key is recorded, unless delete-on-primary-key-update is enabled.
    List<String>oldKeyValues = null;
    
    if(table.isDeleteOnPrimaryKeyUpdateEnabled())
      {
        oldKeyValues = new ArrayList<String>();
        // The old key needs the same table prefix that populateChangeEvent already put in
        // targetKeyBuilder, or it would not match the key stored earlier.
        if(table.isPrefixTableNameToTargetKeyEnabled())
          oldKeyValues.add(tableName);
      }

    keyColumnChanged = gatherUpdateTableColumns(table, canonicalKeyValueModel, canonicalKeyValueBeforeModel, changedColumnTracker, targetKeyBuilder, oldKeyValues);

    // A dependent delete is created only when the option is on and a key column actually changed.
    if(table.isDeleteOnPrimaryKeyUpdateEnabled() && keyColumnChanged)
      deleteExistingKeyColumn(changeEvent, canonicalKeyValueModel, oldKeyValues);

    configureProcessedChangeEvent(changeEvent, "U", canonicalKeyValueModel, targetKeyBuilder);
  }

  /**
   * Deletes take both the key and the column removals from the before image; columns without a
   * before value are skipped, so with no before model the key is only the optional table prefix.
   */
  private void processDeleteChangeEvent(ChangeEventDTO changeEvent, JobSourceDTO.Table table, Map<String,Object> canonicalKeyValueModel, Map<String,Object> canonicalKeyValueBeforeModel, List<String> targetKeyBuilder)
  {

    for (JobSourceTableColumnDTO tableColumn : table.getColumns())
      {
        String columnBeforeValue  = null;
        if(canonicalKeyValueBeforeModel != null)
          {
            Object beforeValue = canonicalKeyValueBeforeModel.get(tableColumn.getTargetColumn());
            if(beforeValue != null)
              columnBeforeValue = String.valueOf(beforeValue);
          }

        if(columnBeforeValue == null)
          continue;

        if(tableColumn.isTargetKey()) 
          targetKeyBuilder.add(columnBeforeValue);

        if(!tableColumn.isPassThroughEnabled())
          canonicalKeyValueModel.remove(tableColumn.getTargetColumn());
      }

    configureProcessedChangeEvent(changeEvent, "D", canonicalKeyValueModel, targetKeyBuilder);
  }

  /**
   * The prefix is added here for every operation before routing; an operation char other than c,
   * i, u or d matches no case, so no key, operation or values are set.
   */
  protected void populateChangeEvent(ChangeEventDTO changeEvent, char operationType, String tableName, JobSourceDTO.Table table, Map<String,Object> canonicalKeyValueModel, Map<String,Object> canonicalKeyValueBeforeModel, Set<String> changedColumnTracker)
  {
    List<String> targetKeyBuilder = new ArrayList<String>();

    if(table.isPrefixTableNameToTargetKeyEnabled())
      targetKeyBuilder.add(tableName);

    switch(operationType) 
      {
        case OPERATION_TYPE_CREATE : case OPERATION_TYPE_INSERT :
          processInsertChangeEvent(changeEvent, table, canonicalKeyValueModel, targetKeyBuilder); 
          break;

        case OPERATION_TYPE_DELETE :
          processDeleteChangeEvent(changeEvent, table, canonicalKeyValueModel, canonicalKeyValueBeforeModel, targetKeyBuilder); 
          break;

        case OPERATION_TYPE_UPDATE :
          processUpdateChangeEvent(changeEvent, tableName, table, canonicalKeyValueModel, canonicalKeyValueBeforeModel, changedColumnTracker, targetKeyBuilder);
          break;
      }
  }

  /**
   * Read by the default translateTo around transform; null means that step is skipped.
   */
  @Override
  public ChangeEventProcessor<ChangeEventDTO,I> getPreProcessor() { return this.preProcessor;}

  @Override
  public void setPreProcessor(ChangeEventProcessor<ChangeEventDTO,I> preProcessor) { this.preProcessor = preProcessor;}

  @Override
  public ChangeEventProcessor<ChangeEventDTO,I> getPostProcessor() { return this.postProcessor;}

  @Override
  public void setPostProcessor(ChangeEventProcessor<ChangeEventDTO,I> postProcessor) { this.postProcessor = postProcessor;}

}
