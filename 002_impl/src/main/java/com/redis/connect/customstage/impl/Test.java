/*
 * Builds a sample row of column values, prefixes STATE with NEW_ when it matches a fixed state
 * list, then prints the row as pipe-separated key=value pairs in brackets.
 */
package com.redis.connect.customstage.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Test {

    public static void main(String... args) {

        // HashMap iteration order is not insertion order, so the printed pairs follow hash order.
        HashMap<String, Object> valuesMap = new HashMap();
        valuesMap.put("COMM", 123517.13);
        valuesMap.put("LNAME", "Doe");
        valuesMap.put("HIREDATE", "2016-08-05 00:07:50.0");
        valuesMap.put("EMPNO", 2000013);
        valuesMap.put("MGR", 19);
        valuesMap.put("DEPT", 123517.13);
        valuesMap.put("JOB", 123517.13);
        valuesMap.put("FNAME", 123517.13);
        valuesMap.put("SAL", 167105.34);
        valuesMap.put("STATE", "GA");


        List<String> stateList = List.of("AL","FL","GA", "KY", "LA", "MS", "NC", "SC", "TN", "TX");

        // Prefix the state with "NEW_" when it is one of the listed states
        if (valuesMap.containsKey("STATE") && (!(String.valueOf(valuesMap.get("STATE")).isEmpty()) || !(String.valueOf(valuesMap.get("STATE")).isBlank()))) {
            String result = String.valueOf(valuesMap.get("STATE"));
            for (String state : stateList) {
                // The match is exact and case-sensitive, so "GA" becomes "NEW_GA" while "ga" stays
                // unchanged.
                if (result != null && result.equals(state)) {
                    valuesMap.replace("STATE", "NEW_" + state);
                    break;
                }
            }

        }
        // Turn "{k1=v1, k2=v2}" into "[k1=v1|k2=v2]"
        String values = String.valueOf(valuesMap);
        values = StringUtils.removeStart(values, "{");
        values = StringUtils.removeEnd(values, "}");
        // Joining a single string returns that string unchanged.
        values = StringUtils.join(values);
        // Splitting on a comma plus whitespace separates entries, so "STATE=NEW_GA, MGR=19"
        // becomes "STATE=NEW_GA|MGR=19".
        values = String.join("|", values.split(",\\s"));
        // The one string becomes a one-element array, which Arrays.toString wraps in square
        // brackets.
        values = Arrays.toString(StringUtils.stripAll(values));
        System.out.println(values);
    }
}
