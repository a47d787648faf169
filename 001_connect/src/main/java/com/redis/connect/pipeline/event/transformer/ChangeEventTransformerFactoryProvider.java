/*
 * Looks up change event transformer factories by type; the single enum constant fills its map
 * through ServiceLoader when it is first initialized.
 */
package com.redis.connect.pipeline.event.transformer;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum ChangeEventTransformerFactoryProvider
{
  INSTANCE;

  private Map<String, ChangeEventTransformerFactory> changeEventTransformerFactoryMap = new HashMap<String, ChangeEventTransformerFactory>();

  private ChangeEventTransformerFactoryProvider() 
  {
    ServiceLoader<ChangeEventTransformerFactory> changeEventTransformerFactories = ServiceLoader.load(ChangeEventTransformerFactory.class);
    // When two factories report the same type, the one loaded later replaces the earlier one.
    for(ChangeEventTransformerFactory changeEventTransformerFactory: changeEventTransformerFactories)
      changeEventTransformerFactoryMap.put(changeEventTransformerFactory.getType(), changeEventTransformerFactory);
  }

  public ChangeEventTransformerFactory getChangeEventTransformerFactory(String type)
  { 
    // Returns null for a type that no factory registered.
    return changeEventTransformerFactoryMap.get(type);
  }
}
