/*
 * Supplies the current process id, as decimal text, as a Logback property value.
 */
package com.redis.connect.utils;

import ch.qos.logback.core.PropertyDefinerBase;

public class PidPropertyDefiner extends PropertyDefinerBase {
    public String getPropertyValue() {
        return Long.toString(ProcessHandle.current().pid());
    }
}
